/*
 * Reads servant rows from a table whose table and column names come from string resources. Each
 * method opens its own DatabaseHelper, runs one query, then closes the cursor and the helper
 * before returning, so callers have nothing to release. getDefaultServantId finds the row flagged
 * as default. getServantValues copies one row, looked up by _id, into ContentValues.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

public class ServantDao {
	
	/**
	 * @return <code>-1</code> if no default servant was found, otherwise its ID
	 */
	public static long getDefaultServantId(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		String servantTable = context.getResources().getString(R.string.db_tbl_servant);
		String tcServantIsDefaultStr = context.getResources().getString(R.string.tc_servant_is_default);
		
		String[] columns = new String[] {
				"_id",
				context.getResources().getString(R.string.tc_servant_is_default),
				context.getResources().getString(R.string.tc_servant_const_id)
		};
		// The flag is matched as the text "1" through a bound argument, so rows holding any other
		// value are never treated as default.
		String where = context.getResources().getString(R.string.tc_servant_is_default) + " = ?";
		String whereArgs [] = {"1"};
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(servantTable, columns, where, whereArgs, null, null, null, null);
		long servantId = -1l;// i.e. invalid servant id
		// If several rows carry the flag, moveToFirst takes whichever comes first, because the
		// query gives no ordering.
		if(cursor != null && cursor.moveToFirst()){			
			servantId = cursor.getInt(cursor.getColumnIndex("_id"));
		}

		// The cursor is closed before the helper, and both are closed on every path, including
		// when nothing was found.
		if(cursor != null)cursor.close();
		dbHelper.close();
		return servantId;
	}
	
	public static ContentValues getServantValues(Context context, long id){
		ContentValues cv = new ContentValues();
		String tabServantStr = context.getResources().getString(R.string.db_tbl_servant);
		String [] cols = {
				"_id",
				context.getResources().getString(R.string.tc_servant_const_id),
				context.getResources().getString(R.string.tc_servant_surname),
				context.getResources().getString(R.string.tc_servant_name),
				context.getResources().getString(R.string.tc_servant_is_default),
				context.getResources().getString(R.string.tc_servant_note)
		};
		String where = "_id = ?";
		// The numeric id becomes a string so it can be passed as a bound argument, for example 7
		// becomes "7".
		String [] whereArgs = {id + ""};
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Cursor cursor = dbHelper.getReadableDatabase().query(tabServantStr, cols, where, whereArgs, null, null, null, null);
		// When no row has this id, cv stays empty, so callers get an empty ContentValues rather
		// than null.
		if(cursor != null && cursor.moveToFirst()){			
			// Only _id is copied as a number; every other column, including the default flag, is
			// copied as a string.
			cv.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
			cv.put(context.getResources().getString(R.string.tc_servant_const_id), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
			cv.put(context.getResources().getString(R.string.tc_servant_surname), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			cv.put(context.getResources().getString(R.string.tc_servant_name), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			cv.put(context.getResources().getString(R.string.tc_servant_is_default), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			cv.put(context.getResources().getString(R.string.tc_servant_note), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_note))));
		}
		
		if(cursor != null)cursor.close();
		dbHelper.close();
		
		return cv;
	}
}
