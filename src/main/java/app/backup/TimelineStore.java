package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * Stores timeline rows and turns them to and from the tagged, Base64-field text used by backups.
 * The Range lint is suppressed because getColumnIndex results are passed straight to the getters.
 */
@SuppressLint("Range")
public class TimelineStore {
	
	/**
	 * delete() returns the number of rows removed, so this gives true only when the table held
	 * exactly one row.
	 */
	public static boolean deleteAll(Activity act, DatabaseHelper gHelper){
		SQLiteDatabase db=gHelper.getWritableDatabase();
		String myTABLE = act.getResources().getString(R.string.tbl_timeline);
		int deleted=db.delete(myTABLE, null, null);
		return (deleted==1);
	}

	public static boolean deleteById(long whichId, Activity act, DatabaseHelper gHelper){
		SQLiteDatabase db=gHelper.getWritableDatabase();
		String[] wh={""+whichId};
		String myTABLE = act.getResources().getString(R.string.tbl_timeline);
		db.delete(myTABLE, "_id = ?",wh);
		return true;
	}

	
	/**
	 * Returns one tagged string per row, with field tags 0 to 3 for parent id, ts, title and note,
	 * or null when the table is empty.
	 */
	public static ArrayList<String>getAllAsStrings(Context context, DatabaseHelper gHelper){

		ArrayList<String> entries=new ArrayList<String>();
		
		String myTABLE = context.getResources().getString(R.string.tbl_timeline);
		String sectionTag=context.getResources().getString(R.string.a42f);
	
		String[] myFldsToQry={
				context.getResources().getString(R.string.tc_id)};

		SQLiteDatabase db=gHelper.getWritableDatabase();
		Cursor cur=db.query(
				 myTABLE,   /*The table name to compile the query against.*/
				 myFldsToQry,         /*A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.*/
				 null,                /* A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.*/
				 null,                /*You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.*/
				 null,                /*How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.*/
				 null
		);
		
		boolean hasRows=(cur!=null && cur.moveToFirst());
		
		String myTag;
		
		String lt=context.getResources().getString(R.string.lt);
		String nlt=context.getResources().getString(R.string.nlt);
		String gt=context.getResources().getString(R.string.gt);
		String dr=context.getResources().getString(R.string.dr);
		String ndr=context.getResources().getString(R.string.ndr);
			
		int count=0;
		
		// header segment, only prepended to the first entry
		String mySeg= context.getResources().getString(R.string.ltt)+sectionTag+context.getResources().getString(R.string.nltt);
			
		
		// Only the first element gets the header segment mySeg, because it is cleared after the
		// first row.
		if(hasRows){
		do{
			long myDataIndx=cur.getLong(cur.getColumnIndex(
					context.getResources().getString(R.string.tc_id)));	
			myTag=dr+myDataIndx+gt;
			
			ContentValues mycv=
					getEntryValues(myDataIndx, context, gHelper);
			ContactEntry myE=
			      new ContactEntry(myDataIndx, mycv);
			int i = 0;
			//0 indice parent id
			myTag+=lt+""+i+gt+
					BackupManager2.base64Encode(""+myE.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_parent_id)))+
		 				    nlt+i+gt;

			//1 indice per ts
			i++;
			myTag+=lt+""+i+gt+
					BackupManager2.base64Encode(""+myE.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_ts)))+
					nlt+i+gt;
	
			//2 indice per title
			i++; 
			String myTitle=myE.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_title));
			myTag+=lt+""+i+gt+BackupManager2.base64Encode(myTitle==null?"":myTitle)+
	 				    nlt+i+gt;
			
			//3 indice per note
			i++; 
			String myNote=myE.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_note));
			myTag+=lt+""+i+gt+BackupManager2.base64Encode(myNote==null?"":myNote)+
						    nlt+i+gt;
							
			
			myTag+=ndr;
			entries.add(count, mySeg+myTag);
			mySeg= "";
			count++;
		}while( cur.moveToNext() );//do
		} else {
			entries = null;
		}//if(hasRows)
		
		if(cur!=null){cur.close();};
		
		return entries;
	}
					

	/**
	 * Returns null when no row has this id.
	 */
	public static ContentValues getEntryValues(final long entryId, Context c, DatabaseHelper gHelper){
		
		ContentValues values = new ContentValues();
		String myTABLE = c.getResources().getString(R.string.tbl_timeline);
		String[] myFldsToQry={"*"};
		String wherecls=c.getResources().getString(R.string.tc_id)+ " = ?";
		String[] wh={entryId + ""};
		
		SQLiteDatabase db=gHelper.getWritableDatabase();
		Cursor cur=db.query(
				 myTABLE,   /*The table name to compile the query against.*/
				 myFldsToQry,         /*A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.*/
				 wherecls,                /* A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.*/
				 wh,                /*You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.*/
				 null,                /*How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.*/
				 null
				 ); 
		
		boolean hasRows=(cur!=null && cur.moveToFirst());
		
		if(hasRows){//if_1
			long myTimestamp=cur.getLong(cur.getColumnIndex(
					c.getResources().getString(R.string.tc_tmln_ts)));
			String myTitle=cur.getString(cur.getColumnIndex(
					c.getResources().getString(R.string.tc_tmln_title)));	
			String myNote=cur.getString(cur.getColumnIndex(
					c.getResources().getString(R.string.tc_tmln_note)));
			long myParentIndx=cur.getLong(cur.getColumnIndex(
					c.getResources().getString(R.string.tc_tmln_parent_id)));

			values.put(
					c.getResources().getString(R.string.tc_tmln_parent_id), 
					myParentIndx);
			values.put( 
					c.getResources().getString(R.string.tc_tmln_ts), 
					myTimestamp);
			values.put(
					c.getResources().getString(R.string.tc_tmln_title), 
					myTitle);
			values.put(
					c.getResources().getString(R.string.tc_tmln_note), 
					myNote);
		} else { //if else_1
			values = null;
		}//if_1
			
		if(cur!=null){cur.close();};
			
		return values;
	}



	/**
	 * The time range filters only when both bounds are positive, and both bounds are exclusive;
	 * sorting is by ts ascending. The returned entries leave out the parent id.
	 */
	public static ArrayList<ContactEntry> queryEntries(
			Activity act,
			DatabaseHelper gHelper, long myParentId, long ts_From, long ts_To, String strQry){
		
		
		ArrayList<ContactEntry> resAry=new ArrayList<>();
		
		String myTABLE = act.getResources().getString(R.string.tbl_timeline);
		String[] myFldsToQry = {"*"};
		String wherecls;
		String[] wh;
			
		if(ts_From>0 && ts_To >0){
			wherecls = act.getString(R.string.tc_tmln_parent_id)+ " = ?"+" AND "+act.getString(R.string.tc_tmln_ts)+" > ?"+" AND "+ act.getString(R.string.tc_tmln_ts)+" < ?";
			wh = new String[]{""+myParentId, ""+ts_From, ""+ts_To};
		} else {
			wherecls=act.getString(R.string.tc_tmln_parent_id)+ " = ?";
			wh = new String[]{ ""+myParentId };
		}  		
		
		// LIKE declares a backslash escape, but % and _ in strQry are not escaped, so they still
		// act as wildcards.
		if(strQry!=null && !strQry.isEmpty()){
			wherecls+=" AND"+" ( "+ 
					act.getString(R.string.tc_tmln_title)+" LIKE ? ESCAPE '\\'"+
					" "+ " OR"+" "+
					act.getString(R.string.tc_tmln_note)+" LIKE ? ESCAPE '\\' )";
			// the search text is bound as an argument instead of being inlined
			String likeArg="%"+strQry+"%";
			// The two LIKE arguments are added after the existing ones so their order matches the
			// placeholders in wherecls.
			String[] whWithQry = new String[wh.length+2];
			System.arraycopy(wh, 0, whWithQry, 0, wh.length);
			whWithQry[wh.length]=likeArg;
			whWithQry[wh.length+1]=likeArg;
			wh=whWithQry;
		}	
		 
		String orderBy=act.getResources().getString(R.string.tc_tmln_ts)+" ASC";
		
		SQLiteDatabase db=gHelper.getWritableDatabase();
		Cursor cur=db.query(
				 myTABLE,   /*The table name to compile the query against.*/
				 myFldsToQry,         /*A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.*/
				 wherecls,                /* A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.*/
				 wh,                /*You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.*/
				 null,                /*A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.*/
				 orderBy,             /*How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.*/
				 null
		);
		
		int count=0;
		if(cur!=null && cur.moveToFirst()){
			do{
			Long id = new Long (cur.getLong(cur.getColumnIndex(
					act.getResources().getString(R.string.tc_id))));	

			ContentValues values = new ContentValues();
		
			values.put(act.getResources().getString(R.string.tc_tmln_ts), 
					cur.getLong(cur.getColumnIndex(
							act.getResources().getString(R.string.tc_tmln_ts))));
			
			values.put(act.getResources().getString(R.string.tc_tmln_title), 
					cur.getString(cur.getColumnIndex(
							act.getResources().getString(R.string.tc_tmln_title))));
			
			values.put(act.getResources().getString(R.string.tc_tmln_note), 
					cur.getString(cur.getColumnIndex(
							act.getResources().getString(R.string.tc_tmln_note))));
			
			ContactEntry myE=
			      new ContactEntry(id, values);
			resAry.add(count, myE);
			
			count++;
			}while( cur.moveToNext() );
		}
		
		if(cur!=null){cur.close();};
		
		return resAry;
	}	


	public static long insertEntry(
			ContentValues entry_values,
			Activity act,
			DatabaseHelper gHelper){
		
		long l=-1;
		
		String myTABLE = act.getResources().getString(R.string.tbl_timeline);
		
		SQLiteDatabase db=gHelper.getWritableDatabase();
		
		l=db.insertOrThrow(myTABLE, null, entry_values);
		return l;
	}

	/**
	 * Builds a row from decoded tokens and inserts it with _id set to entryId. Any
	 * exception, such as a bad number or a clashing id, is ignored and nothing is inserted.
	 */
	public static void restoreEntry(
			Activity act,
			DatabaseHelper gHelper,
			long entryId, String [] tokens){
		
		ContentValues mycv = new ContentValues();
		String str;
		String lt=act.getResources().getString(R.string.lt);
		String gt=act.getResources().getString(R.string.gt);
		
		try{
			mycv.put(act.getResources().getString(R.string.tc_id), 
					entryId);
			
			for (String token : tokens) {
				// The value is taken after the first '>' in the token, so this assumes the gt
				// resource ends in '>'.
				if ( token.startsWith(lt+"0"+gt) ) {str=
					BackupManager2.base64Decode(
							token.substring(token.indexOf(">")+1, token.length()));
					mycv.put(act.getResources().getString(R.string.tc_tmln_parent_id), 
							new Long(str) );
				}//if(startsWith
			
			else if ( token.startsWith(lt+"1"+gt) ) {str=
					BackupManager2.base64Decode(
							token.substring(token.indexOf(">")+1, token.length()));
					mycv.put(act.getResources().getString(R.string.tc_tmln_ts), 
							new Long(str) );
				}//else if(startsWith
			
			
			else if ( token.startsWith(lt+"2"+gt) ) {str=
					
					token.substring(token.indexOf(">")+1, token.length());
				str=BackupManager2.base64Decode(str);
					mycv.put(act.getResources().getString(R.string.tc_tmln_title), str );
				}//else if(startsWith
			
			else if ( token.startsWith(lt+"3"+gt) ) {str=
					token.substring(token.indexOf(">")+1, token.length());
				str=BackupManager2.base64Decode(str);
					mycv.put(act.getResources().getString(R.string.tc_tmln_note), str );
				}//else if(startsWith
			}//for
			TimelineStore.insertEntry(mycv, act, gHelper);}
		
		catch(Exception e){//Something wrong.. Ignore
			}
		
		return;
	}	


	/**
	 * Always returns true, whether or not a row was updated.
	 */
	public static boolean updateEntry(
			long entryId,
			ContentValues entry_values,
			Activity act,
			DatabaseHelper gHelper){

		SQLiteDatabase db=gHelper.getWritableDatabase();
		
		String myTABLE = act.getResources().getString(R.string.tbl_timeline);
		
		String[] wh={ entryId+"" };

		db.update(myTABLE, entry_values, "_id = ?", wh);
		return true;
	}


}
