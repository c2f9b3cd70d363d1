/*
 * Brings an existing app database up to date in place, through the single public entry point. Sync
 * triggers are turned off first and back on last, and every schema or data step runs between those
 * two calls. The helpers check before they change anything: a table is created only if a probe
 * query fails, a column is added only if it is not in the table's column list, and a config row is
 * inserted only if it has no value. The data steps rewrite stored message templates and derive
 * reservation end times. The end-time step must run after its two target columns have been added.
 */
package app.migration;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.SyncTriggers;
import app.backup.AppConfig;

/**
 * Has no fields, so each call works only through the Context and the DatabaseHelper it is given.
 */
public class DatabaseUpgrader {

    // region ==================== PRIVATE HELPERS ====================

    private boolean addConfigIfMissing(Context context, DatabaseHelper appDbHelper, String paramName, String paramValue){
        // A null lookup means the parameter is missing; an existing value, even an empty one, is
        // left unchanged.
        if (null == AppConfig.getConfigValue(context, paramName)) {
            String table = context.getString(R.string.db_tbl_config);
                        ContentValues values = new ContentValues();

                        values.clear();
                        values.put(context.getString(R.string.tc_cfg_param_name), paramName);
                        values.put(context.getString(R.string.tc_cfg_param_value), paramValue);
                        // insertOrThrow raises an exception on a failed insert, and it is not
                        // caught here; the method otherwise returns true whether or not it
                        // inserted.
                        appDbHelper.getWritableDatabase().insertOrThrow(table, null, values);
        }

        return true;
    }

    private boolean createTableIfMissing(Context context, DatabaseHelper appDbHelper, String tableName, String createSql){

        String[] tablecolumns = { "_id" };
        boolean tableExists = true;
        String whereClause = "";
        String[] whereArgs = {};
        String groupBy = "";
        String having = "";
        String order = "";
        String limit = "1";

        /* Check if the table we want to create already exists */
        try {
            // The probe selects "_id" with limit 1 only to see whether the statement compiles; any
            // exception, such as a missing table, counts as "table absent". A table that exists
            // without an _id column also fails this probe, so the CREATE is then tried and fails.
            Cursor c = appDbHelper.getWritableDatabase().query(tableName, tablecolumns, whereClause, whereArgs, groupBy, having, order, limit);
            // The probe cursor is closed at once because its rows are never read.
            try { c.close(); } catch( Exception e ) { /* ignore errors */ }
        } catch( Exception e ){
            tableExists = false;
        }

        if (!tableExists){
            try{
                appDbHelper.getWritableDatabase().execSQL( createSql );
            } catch ( Exception e ){
                // A failed CREATE is reported as false rather than thrown; the calls in
                // upgradeDatabase ignore the result.
                return false;
            }
        }

        // True means the table either already answered the probe or was just created.
        return true;
    }

    // The column is only added when the table has columns listed and none of them matches
    private boolean addColumnIfMissing(Context context, DatabaseHelper appDbHelper, String tableName, String columnName, String columnType, String defaultVal) {
        Cursor cursor = appDbHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean columnExists = true;
        // columnExists starts true, so an empty result (no table) skips the ALTER; it is cleared
        // only once there is at least one column to compare.
        if (cursor != null && cursor.moveToFirst()) {
            columnExists = false;
            do {
                String name = cursor.getString(1);
                // The comparison is an exact, case-sensitive String match against each column
                // name.
                if (name.equals(columnName)) {
                    columnExists = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (!columnExists) {
            // defaultVal is pasted into the SQL as written, so a text default would need its own
            // quotes; the callers pass bare numbers such as "-1" and "0". Existing rows take this
            // default.
            appDbHelper.getWritableDatabase().execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultVal);
        }
        if (cursor != null) cursor.close();
        return true;
    }

    // Compute end hour/minute from the duration of reservations not yet converted
    @SuppressLint("Range")
    private void updateReservationEndTimes(Context context){
        // One Calendar is reused for every row, and each row fully resets its date and time fields
        // before the duration is added.
        Calendar rsvStartTime = Calendar.getInstance();
        // Opens its own helper instead of using the caller's, and closes it at the end of the
        // method.
        SQLiteOpenHelper appDbHelper = new DatabaseHelper(context);

        ContentValues values = new ContentValues();

        // A duration of -1 marks a row as already converted, so a later run skips it; a NULL
        // duration does not satisfy "<>" in SQL and is also skipped.
        String where = context.getString(R.string.tc_rsv_duration) + " <> ?";
        String whereArgs[] = { "-1" };
        String table = context.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = { context.getString(R.string.tc_id), context.getString(R.string.tc_rsv_year), context.getString(R.string.tc_rsv_month), context.getString(R.string.tc_rsv_day), context.getString(R.string.tc_rsv_hour), context.getString(R.string.tc_rsv_minute), context.getString(R.string.tc_rsv_duration) };

        rsvStartTime.set(Calendar.SECOND, 0);

        Cursor c = appDbHelper.getWritableDatabase().query( table, columns, where, whereArgs, null, null, null, null );
        if ( null != c && c.moveToFirst() ){

            do {
                Long rsvId;

                        rsvId = new Long(c.getLong(c.getColumnIndex(context.getString(R.string.tc_id))));

                // The stored year, month, day, hour and minute are passed to Calendar as they are,
                // so the month column must use Calendar's zero-based months for the date to match.
                rsvStartTime.set(
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))),
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))),
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))),
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))),
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute)))
                );

                // Adding minutes rolls the time over hour and day limits: a 23:30 start with a
                // 45-minute duration becomes 00:15 on the next day, and only hour 0 and minute 15
                // are kept.
                rsvStartTime.add(Calendar.MINUTE,
                        c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration)))
                );


                // The ContentValues object is shared across rows, but these three keys are
                // overwritten on every pass, so no values carry over from the previous row.
                values.put( context.getString(R.string.tc_rsv_end_hour), rsvStartTime.get(Calendar.HOUR_OF_DAY) );
                values.put( context.getString(R.string.tc_rsv_end_minute), rsvStartTime.get(Calendar.MINUTE) );
                // Setting the duration to -1 takes this row out of the where clause on later runs.
                values.put( context.getString(R.string.tc_rsv_duration), -1 );

                String[] rsvArgs = { rsvId + "" };
                // Each row is updated on its own by its id while the cursor is still open over the
                // same table.
                appDbHelper.getWritableDatabase().update(table, values, "_id = ?", rsvArgs );
            } while( c.moveToNext() );
        }
        if ( null != c ) { c.close(); }

        // Closes the helper opened above; the caller's appDbHelper is never closed here.
        appDbHelper.close();
    }

    private void migrateSmsTemplates(Context context, DatabaseHelper appDbHelper) {

        String table = context.getString(R.string.db_tbl_config);
        ContentValues values = new ContentValues();
        String sql_param_name_where = context.getString(R.string.tc_cfg_param_name ) + " = ?";
        // The five config parameters whose stored values are message templates that may contain
        // the old duration pattern.
        int[] templateResIds = new int[] {
                R.string.appCfg_msgSimpleTemplate,
                R.string.appCfg_msgExtTemplate,
                R.string.appCfg_msgRmdTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate
        };

        for (int resId : templateResIds) {
            String param_name = context.getString(resId);
            String templateMsg = AppConfig.getConfigValue(context, param_name);
            // A missing or empty template is skipped; a missing parameter is not created.
            if (null != templateMsg && !templateMsg.isEmpty()) {
                String oldPat = context.getString(R.string.smsPattern_duration_old);
                String newPat = context.getString(R.string.smsPattern_duration);
                // Only templates that still contain the old pattern are written back, so a second
                // run changes nothing.
                if (templateMsg.contains(oldPat)) {
                    // String.replace swaps every occurrence of the old pattern, not just the
                    // first.
                    String updatedMsg = templateMsg.replace(oldPat, newPat);
                    String[] sql_param_name_whereArgs = new String[]{param_name};
                    values.clear();
                    values.put(context.getString(R.string.tc_cfg_param_value), updatedMsg);
                    // The row is matched by parameter name; the value column is the only column
                    // changed.
                    appDbHelper.getWritableDatabase().update(table, values, sql_param_name_where, sql_param_name_whereArgs);
                }
            }
        }
    }

    // endregion

    // region ==================== PUBLIC API ====================

    /**
     * Wrapper function to execute queries to upgrade an existing database
     */
    public void upgradeDatabase(Context context, DatabaseHelper appDbHelper){

        // Passing 0 switches the sync triggers off for every step below; passing 1 at the end
        // switches them back on.
        SyncTriggers.setTriggersEnabled(context, appDbHelper, 0);

        /* add table for storing reservation reminders */
        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_reminder), "CREATE TABLE "
                + context.getString(R.string.tbl_reminder)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1,"
                + context.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1,"
                + context.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0,"
                + context.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )"
        );

        /* add reminder mode column in the TODO task table */
        addColumnIfMissing(context, appDbHelper, context.getString(R.string.db_tbl_todotask),
                context.getString(R.string.tc_todotask_reminder_mode), "INTEGER", "-1");


        /* add table for storing reservation timeline entries */
        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_timeline), "CREATE TABLE "
                + context.getString(R.string.tbl_timeline)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_tmln_ts) + "  DATE DEFAULT 0,"
                + context.getString(R.string.tc_tmln_title) + " TEXT DEFAULT '',"
                + context.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )"
        );


        /* create tables for storing reservation history records */

        addColumnIfMissing(context, appDbHelper, context.getString(R.string.db_tbl_history),
                context.getString(R.string.tc_hist_rsv_id), "INTEGER", "0");

        // The history service and history customer tables are keyed to a history row through their
        // hist_id columns, which default to 0.
        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_history_rsv_service), "CREATE TABLE "
                + context.getString(R.string.tbl_history_rsv_service)
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT '',"
                + context.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )"
        );

        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_history_cu_rsv), "CREATE TABLE "
                + context.getString(R.string.tbl_history_cu_rsv)
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )"
        );

        addColumnIfMissing(context, appDbHelper, context.getString(R.string.db_tbl_history),
                context.getString(R.string.tc_hist_rsv_id), "INTEGER", "0");

        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_history_rsv_service), "CREATE TABLE "
                + context.getString(R.string.tbl_history_rsv_service)
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT '',"
                + context.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )"
        );

        createTableIfMissing(context, appDbHelper, context.getString(R.string.tbl_history_cu_rsv), "CREATE TABLE "
                + context.getString(R.string.tbl_history_cu_rsv)
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0,"
                + context.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )"
        );


        /* add config parameter for WebCal label type */
        addConfigIfMissing(context, appDbHelper, context.getString(R.string.appCfg_webCal_labelType), context.getString(R.string.text_labelType_DEFAULT));

        // Replace the old duration pattern in stored message templates with the new one
        migrateSmsTemplates(context, appDbHelper);

        // The end hour and end minute columns must exist before updateReservationEndTimes writes
        // to them; -1 marks rows not yet filled.
        addColumnIfMissing(context, appDbHelper, context.getString(R.string.db_tbl_appointment),
                context.getString(R.string.tc_rsv_end_hour), "INTEGER", "-1");

        addColumnIfMissing(context, appDbHelper, context.getString(R.string.db_tbl_appointment),
                context.getString(R.string.tc_rsv_end_minute), "INTEGER", "-1");

        // Runs after both column additions, which it depends on, and uses its own database helper.
        updateReservationEndTimes(context);

        // Runs after all schema and data changes and before the triggers are switched back on.
        AppConfig.migrateBackupPathWith( context, appDbHelper);

        SyncTriggers.setTriggersEnabled(context, appDbHelper, 1);
    }
    // endregion
}
