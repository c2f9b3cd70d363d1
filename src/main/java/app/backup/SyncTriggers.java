/*
 * Keeps one row, with _id 0, in a timestamp table that records when the database last changed and
 * when it was last uploaded, so callers can tell whether an upload is pending.
 * createTimestampTable builds the table and inserts that row, and installTriggers adds insert,
 * update and delete triggers on each listed table that stamp the row while its triggers-enabled
 * column is 1. setTriggersEnabled flips that column, setUploadTimestamp records an upload, and
 * hasPendingUpload compares the two stamps. Every method works only on row 0.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

/**
* Implements backup and synchronization functionality.
*/
@SuppressLint({ "Range" })
public class SyncTriggers {
	
	/**
	* Specification for table that require update trigger.
	*/
	static class TableSpec {
		/**
		 * String resource id of the table name, resolved with context.getString when the trigger
		 * SQL is built.
		 */
		int nameRes;
		/**
		 * Suffix for the three trigger names, e.g. 304 gives agt_304, agt2_304 and agt3_304; two
		 * entries sharing an id would make IF NOT EXISTS skip the second table's triggers.
		 */
		int tableId;
		/**
		 * When true, the triggers also stamp the webcal change column, with fractional seconds
		 * from STRFTIME '%f'.
		 */
		boolean hasWebcal;
		
		/**
		* Constructor.
		*/
		public TableSpec(int nameRes, int tableId, boolean hasWebcal) {
			super();
			this.nameRes = nameRes;
			this.tableId = tableId;
			this.hasWebcal = hasWebcal;
		}
	};//class TableSpec
	
	/** Table specifications */
	private static TableSpec tableSpecs[] = new TableSpec[] {
		new TableSpec(R.string.db_tbl_config, 301, true),
		new TableSpec(R.string.db_tbl_servant, 302, false),
		new TableSpec(R.string.db_tbl_user, 303, false),
		new TableSpec(R.string.db_tbl_cuphoto, 304, false),
		new TableSpec(R.string.db_tbl_appointment, 305, true),	
		new TableSpec(R.string.db_tbl_history, 307, false),
		new TableSpec(R.string.tbl_history_rsv_service, 308, false),
		new TableSpec(R.string.tbl_history_cu_rsv, 309, false),
		new TableSpec(R.string.db_tbl_service, 310, false),
		new TableSpec(R.string.tbl_timeline, 313, false),
	};
	
	
	/**
	* Installs the delete, update and insert triggers of all tables, if missing.
	* @param context
	*/
	public static void installTriggers(final Context context) {
		// Each table in tableSpecs gets three triggers, after delete, after update and after
		// insert, which differ only in name and event.
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		for (TableSpec tableSpec : tableSpecs) {
			final String triggerName1 = "agt" + "_" + tableSpec.tableId;
			// The WHEN subquery reads the enabled flag on every firing, so a write only stamps the
			// change time while setTriggersEnabled has left the flag at 1.
			String triggerSql1 = "CREATE TRIGGER IF NOT EXISTS " + triggerName1 + " AFTER DELETE ON " + context.getString(tableSpec.nameRes)
				+ " " 
						+ "WHEN "
						+ "(SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1  "
						+ "BEGIN   UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " 
						+ context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
			// The webcal column is appended to the same SET list, so one UPDATE stamps both
			// columns.
			if (tableSpec.hasWebcal)
				triggerSql1 += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')"; 
			// Restricting to _id 0 keeps every trigger on the single row that the read methods
			// query.
			triggerSql1 += "     WHERE _id = 0;  END";
			// IF NOT EXISTS makes repeated calls keep any trigger already present under that name,
			// even if its SQL has since changed.
			dbHelper.getWritableDatabase().execSQL(triggerSql1);
			
			
			final String triggerName2 = "agt2" + "_" + tableSpec.tableId;
			String triggerSql2 = "CREATE TRIGGER IF NOT EXISTS " + triggerName2 + " AFTER UPDATE ON " + context.getString(tableSpec.nameRes)  
					+ " " 
					+ "WHEN "
					+ "(SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1  "
					+ "BEGIN   UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " 
					+ context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"; 
			if (tableSpec.hasWebcal)
				triggerSql2 += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
			triggerSql2 += "     WHERE _id = 0;  END";
			dbHelper.getWritableDatabase().execSQL(triggerSql2);
			
			
			final String triggerName3 = "agt3" + "_" + tableSpec.tableId;
			String triggerSql3 = "CREATE TRIGGER IF NOT EXISTS " + triggerName3 + " AFTER INSERT ON " + context.getString(tableSpec.nameRes)  
						+ " "
						+ "WHEN "
						+ "(SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1  "
						+ "BEGIN   UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " 
						+ context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
			if (tableSpec.hasWebcal)
				triggerSql3 += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
			triggerSql3 += "     WHERE _id = 0;  END";
			dbHelper.getWritableDatabase().execSQL(triggerSql3);
		}// for
		
		dbHelper.close();	
	}//installTriggers
	
	/**
	* Creates synchronization timestamp table.
	* @param context
	*/
	public static void createTimestampTable(final Context context) {
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
        
        // Timestamp columns default to 0 and the enabled flag to 1, so triggers work as soon as
        // the row exists.
        final String createSql = 
        		"CREATE TABLE IF NOT EXISTS " + context.getString(R.string.tbl_timestamp) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," 
        		+ context.getString(R.string.tc_triggers_enabled) + " INTEGER DEFAULT 1,"  // by default all triggers enabled
        		+ context.getString(R.string.tc_db_updt_ts_ntbcp) + " DATETIME DEFAULT 0,"
        		+ context.getString(R.string.tc_upload_ts_ntbcp) + " DATETIME DEFAULT 0,"
        		+ context.getString(R.string.tc_db_updt_ts_webcal) + " DATETIME DEFAULT 0,"
        		+ context.getString(R.string.tc_upload_ts_webcal) + " DATETIME DEFAULT 0)";
        dbHelper.getWritableDatabase().execSQL(createSql);
        
        // readUpdateTimestamp returns -1 when row 0 is absent, so the row is inserted only on the
        // first call and later calls leave existing stamps alone.
        if (-1l == readUpdateTimestamp(context, dbHelper)) {
        	// Values are positional and must follow the column order in createSql: _id 0, enabled
        	// 1, then the four timestamps at 0.
        	final String createEntrySql = "INSERT INTO " + context.getString(R.string.tbl_timestamp) + " VALUES"
        		+ " (  "
        		+   "0, "
        		+   "1, "  // by default all triggers enabled
        		+   "0, "
        		+   "0, "
        		+   "0, "
        		+   "0)";
            dbHelper.getWritableDatabase().execSQL(createEntrySql);        	
        }
        
        dbHelper.close();   	      
	}//createTimestampTable
	
	/**
	* Updates database timestamp when anything in the database gets updated for ntbcp.
	* @param context
	*/
	public static void updateNtbcpTimestamp(final Context context, final DatabaseHelper mDbHelper) {
		// datetime('now') writes UTC text with whole seconds, the same format the triggers use for
		// this column.
		final String updateQueryString = "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " +
				   context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')" + " WHERE _id = 0;"; 
		
		// Failures are swallowed, so a missing table leaves the stamp unchanged without any signal
		// to the caller.
		try {
			(mDbHelper).getWritableDatabase().execSQL(updateQueryString);  
		} catch (Exception e) {;} 
	}//updateNtbcpTimestamp
	
	/**
	* Updates database timestamp when anything in the database gets updated for webcal.
	* @param context
	*/
	public static void updateWebcalTimestamp(final Context context, final DatabaseHelper mDbHelper) {
		final String updateQueryString = "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " +
				   context.getString(R.string.tc_db_updt_ts_webcal) + "=datetime('now')" + " WHERE _id = 0;"; 
		
		try {
			(mDbHelper).getWritableDatabase().execSQL(updateQueryString);
		} catch (Exception e) {;}
	}//updateWebcalTimestamp
	
	/**
	* Reads timestamp of the last update to the database.
	* @param context
	* @return timestamp in milliseconds, or -1 if it cannot be read
	*/
	public static long readUpdateTimestamp(final Context context, final DatabaseHelper mDbHelper) {
		// STRFTIME('%s') turns the stored text into Unix seconds and the factor 1000 gives
		// milliseconds, e.g. a stamp 10 seconds after the epoch reads as 10000.
		final String queryParam = "SELECT " + "_id" 
				+ ", 1000*STRFTIME('%s', "
				+ context.getString(R.string.tc_db_updt_ts_ntbcp)
				+ ") AS ts1 "
				+ "FROM " + context.getString(R.string.tbl_timestamp) + " "
				+ "WHERE _id = 0;";
		
		final Cursor c;
		try {
			// If the database cannot be opened or the query fails, -1 is returned, the same value
			// as for a missing row.
			c = (mDbHelper).getWritableDatabase().rawQuery(queryParam, null);
		} catch (Exception e) {return -1l;}
        // No row 0 means -1; createTimestampTable relies on this to decide whether to insert the
        // row.
        if (c != null && c.moveToFirst()) {  
        	c.getLong(c.getColumnIndex("_id"));
        	final long ts1 = c.getLong(c.getColumnIndex("ts1"));
        	if (c != null)  c.close();
        	return ts1;
        } else {
        	if (c != null)  c.close();
        	return -1l;
        }
	}//readUpdateTimestamp
	
	/**
	* Tells if database was updated after upload.
	* @param context
	* @param mDbHelper
	* @return true if there are changes not uploaded yet
	*/
	public static boolean hasPendingUpload(final Context context, final DatabaseHelper mDbHelper) {
		// The change time is converted to milliseconds and the upload stamp is subtracted as
		// stored; e.g. a change at 5000 ms and an upload at 3000 gives ts1 = 2000, so an upload is
		// pending.
		final String queryParam = "SELECT "
				+ "( 1000*STRFTIME('%s', "
				+ context.getString(R.string.tc_db_updt_ts_ntbcp)
				+ ")"
				+ "  - " + 
				context.getString(R.string.tc_upload_ts_ntbcp) + ") "
				+ "AS ts1 "
				+ "FROM " + context.getString(R.string.tbl_timestamp) + " "
				+ "WHERE _id = 0;";// update timestamp should be later than upload timestamp in order to get synchronized
		
		final Cursor c;
		try {
			// Any error while opening or querying is reported as nothing pending.
			c = (mDbHelper).getWritableDatabase().rawQuery(queryParam, null);
		} catch (Exception e) {return false;}
        if (c != null && c.moveToFirst()) {  
        	final long ts1 = c.getLong(c.getColumnIndex("ts1"));
        	if (c != null)  c.close();
        	
        	// Equal stamps count as synchronized; only a strictly later change is pending.
        	return (ts1 > 0l);
        } else {
        	if (c != null)  c.close();
        	return false;
        }
	}//hasPendingUpload
	
	/**
	* Global enabling/disabling of all update triggers
	* @param context
	* @param mDbHelper
	* @param enabled
	*/
	public static void setTriggersEnabled(final Context context, final DatabaseHelper mDbHelper, final int enabled) {
		// The triggers compare the flag with 1, so any other value stops them stamping writes
		// until it is set back to 1.
		final String updateQueryString = "UPDATE " + context.getString(R.string.tbl_timestamp) + " SET " 
				+ context.getString(R.string.tc_triggers_enabled) + "=" + enabled 
				+ " WHERE _id = 0;";
		
		try {
			(mDbHelper).getWritableDatabase().execSQL(updateQueryString);
		} catch (Exception e) {;}
	}//setTriggersEnabled

	/**
	* Sets upload timestamp after successful upload of database.
	* @param context
	* @param mDbHelper
	* @param ts
	*/
	public static void setUploadTimestamp(final Context context, final DatabaseHelper mDbHelper, final long ts) {
		// hasPendingUpload subtracts this value from a millisecond change time, so ts is compared
		// in milliseconds there.
		final String tbl_timestamp = context.getResources().getString(R.string.tbl_timestamp);
		final String whereClause = "_id = ?";
		final String[] whereArgs = {"0"};
		final ContentValues cv = new ContentValues();
		cv.put(context.getString(R.string.tc_upload_ts_ntbcp), ts);
		try {
		// Errors are ignored, so a failed update leaves the old upload stamp and the data still
		// reads as pending.
		mDbHelper.getWritableDatabase().update(tbl_timestamp, cv, whereClause, whereArgs);
		} catch (Exception e) {}
	}//setUploadTimestamp
	
}//class
