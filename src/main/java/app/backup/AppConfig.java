/*
 * Keeps application settings as name/value rows in an SQLite config table, and builds the app's
 * whole table set on first start. The static readers and writers open a new DatabaseHelper for
 * each call, match rows on the parameter-name column and close the helper before returning. Both
 * backup-path migrations compute a target folder under the first app-specific external files
 * directory, move whatever folder tree the stored path names to it, and then store the target
 * path. initDatabase probes each table in a fixed order, creates each one whose probe fails, and
 * fills several of them with defaults or sample rows. Later sample rows store the row ids returned
 * by earlier inserts, so the order of the blocks matters; the method ends by closing the helper
 * and calling the billing and ads setup.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import reminder.ReminderScheduler;
import tools.IoTypingTools;

/**
 * This class contains job related to application configuration
 */
public class AppConfig {

    /**
     * Context used only by initDatabase for resources, the DatabaseHelper and the post-install
     * calls; every static method takes its own Context argument instead.
     */
    private Context context;

    private final boolean cfgReady = false;

    /**
     * Stores the context for later initDatabase calls; no database work happens here.
     */
    public AppConfig(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when a one-row query on the config table succeeds and returns exactly one
     * row, so a missing table and an empty table both give false. It uses the caller's helper and
     * leaves it open, because the caller owns it. initDatabase relies on this: false makes it try
     * CREATE TABLE and insert the defaults.
     */
    private static boolean configTableExists(Context context, DatabaseHelper dbHelper) {

        boolean isVerified = true;
        Resources resources = context.getResources();
        String dbTable = resources.getString(R.string.db_tbl_config);

        try {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;

            // Only the name column is read, and only to count rows. The empty where, group, having
            // and order strings are left out when the SQL is built, so the query is a plain select
            // with LIMIT 1.
            String[] columns = {context.getString(R.string.tc_cfg_param_name)};
            String whereClause = "";
            String[] whereArgs = {};
            String groupBy = "";
            String having = "";
            String orderBy = "";
            String limit = "1";

            // Throws when the table does not exist, and that exception takes the catch below.
            cursor = db.query(dbTable, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

            // With LIMIT 1 the count can only be 0 or 1, so this test is true exactly when the
            // table has no rows.
            if (cursor.getCount() != 1) {
                isVerified = false;
            }

        } catch (Exception e) {
            // Any failure, such as a missing table or a database that cannot be opened, is
            // reported as "not existing" rather than rethrown.
            isVerified = false;
        }

        return isVerified;
    }

    /**
     * Returns every config row as a map from parameter name to value text. The map is empty when
     * the table is empty or the query fails. The helper is opened and closed inside the call, so
     * the result does not depend on an open database.
     */
    public static ContentValues readConfig(Context context) {

        String table;
        String[] columns;
        ContentValues cv = new ContentValues();

        boolean isQuerySuccessful = true;

        table = context.getResources().getString(R.string.db_tbl_config);

        // A new helper is created on the passed context and closed before returning, so each call
        // pays for its own open and close.
        DatabaseHelper dbh = new DatabaseHelper(context);
        Cursor cursor = null;
        try {

            SQLiteDatabase db = dbh.getWritableDatabase();
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;

            columns = new String[2];
            columns[0] = context.getString(R.string.tc_cfg_param_name);
            columns[1] = context.getString(R.string.tc_cfg_param_value);
            // The null selection, grouping, order and limit select every row of the table in the
            // order SQLite returns them.
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

        } catch (Exception e) {
            // When the query fails, cursor stays null, so the loop below is skipped and an empty
            // map is returned instead of an exception.
            isQuerySuccessful = false;
        }

        if (isQuerySuccessful) {

            if (cursor != null) {

                // moveToFirst returns false for an empty result, which also leaves the map empty.
                if (cursor.moveToFirst()) {

                    do {
                        // Values are read with getString whatever their stored type, so numbers
                        // come back as text. Because ContentValues.put replaces an existing key, a
                        // name that appeared twice would keep its last value. The table created in
                        // initDatabase declares the name column as primary key, which prevents
                        // duplicates there.
                        cv.put(cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name))),
                                cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value))));

                    } while (cursor.moveToNext());
                }
            }
        }
        // The cursor is closed on both the success and the failure path; it is null only when the
        // query threw.
        if (cursor != null) {

            cursor.close();
        }

        // Closing the helper here means callers get a map that stays valid after the database is
        // closed.
        dbh.close();

        return cv;
    }

    /**
     * Returns the value text of the config row whose name equals keyName, or null when no row
     * matches. It is static synchronized, like setConfigValue, so the two lock on the class object
     * and one thread's read cannot overlap another thread's write through these methods.
     * readConfig and the migrations do not take that lock.
     */
    public static synchronized String getConfigValue(Context context, String keyName) {

        // The helper is built on the application context rather than on the caller's context.
        DatabaseHelper dbh = new DatabaseHelper(context.getApplicationContext());

        String table;
        ContentValues cv = new ContentValues();

        table = context.getResources().getString(R.string.db_tbl_config);

        String[] columns = {context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value)};
        // keyName is passed as a bound argument for the ? placeholder below rather than joined
        // into the SQL text, so quotes or other SQL characters in the key are matched literally.
        String[] selArg = {keyName};
        String selection = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?";

        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor c = null;
        String retv = null;

        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            // The null limit means every matching row is fetched, but only the first one is read
            // below.
            c = db.query(table, columns, selection, selArg, groupBy, having, orderBy, limit);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only the first row counts; with the name as primary key there is at most one
                    // matching row.
                    retv = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                }
            }

        } catch (Exception e) {
        }

        // The cursor is closed only if the query produced one, and the helper is always closed
        // before returning.
        if (c != null) c.close();
        dbh.close();

        return retv;
    }

    /**
     * Moves a file or a whole directory tree to destination. Each child of a directory is moved to
     * the same name under destination, and then the emptied source directory is deleted. A file is
     * moved with renameTo after any missing parent directories are created. Example: a source
     * holding file x and subdirectory d with file y ends as destination/x and destination/d/y, and
     * the source's d and the source itself are deleted. An empty subdirectory creates nothing at
     * the destination and is only deleted.
     */
    private static void moveFiles(File source, File destination) {
        if (source.isDirectory()) {
            // Children are moved one by one; the first failure throws and stops the walk, so files
            // already moved stay at the destination and the rest stay at the source.
            File[] files = source.listFiles();
            for (File old : files) {
                File dest = new File(destination, old.getName());
                moveFiles(old, dest);
            }
            // delete succeeds only on an empty directory, so this runs after every child has been
            // moved. Any child left behind makes it throw.
            if (!source.delete()) throw new RuntimeException();
        } else {
            // The destination directory is created only here, when its first file arrives, because
            // the directory branch never creates it.
            if (!destination.getParentFile().exists())
                if (!destination.getParentFile().mkdirs()) throw new RuntimeException();
            // File.renameTo returns false instead of copying when it cannot rename, for example
            // across file systems. Here that becomes a RuntimeException for the caller to catch.
            if (!source.renameTo(destination)) throw new RuntimeException();
        }
    }

    /**
     * Overwrites the value of an existing config row whose name equals keyName. update never
     * inserts, so an unknown key changes zero rows with no error. The value is built as "" +
     * keyValue, so a null keyValue is stored as the four-character text null.
     */
    public static synchronized void setConfigValue(Context context, String keyName, String keyValue) {

        DatabaseHelper dbh = new DatabaseHelper(context.getApplicationContext());
        SQLiteDatabase db;

        String table;
        ContentValues cv = new ContentValues();

        String[] selArg = {keyName};
        // keyName is bound to the placeholder, the same way as in getConfigValue.
        String selection = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?";

        table = context.getResources().getString(R.string.db_tbl_config);
        cv.clear();
        // Only the value column is in cv, so the matched row keeps its name.
        cv.put(context.getResources().getString(R.string.tc_cfg_param_value), "" + keyValue);

        // Unlike getConfigValue, this open and the update are not inside a try, so database errors
        // reach the caller; in that case the close below is skipped.
        db = dbh.getWritableDatabase();
        db.update(table, cv, selection, selArg);

        // The helper is closed after every successful write, so each setConfigValue call opens and
        // closes the database once.
        dbh.close();
    }

    /**
     * Moves the backup folder from its stored path to the fixed folder under the first external
     * files directory, and then stores that folder as the new path. It does nothing when no
     * primary external directory is available or the config table probe fails. It uses its own
     * helper and closes it on every return path shown.
     */
    public static void migrateBackupPath(Context context) {

        // getExternalFilesDirs returns one entry per storage volume, primary first, and an entry
        // is null when that volume is not available. Only the primary entry is used.
        File[] sdCardsPath = ContextCompat.getExternalFilesDirs(context, null);
        if (sdCardsPath[0] == null) {
            return;
        }

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues cv = new ContentValues();
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selArg = {context.getString(R.string.app_cfg_param_bcp_path)};
        String table = context.getResources().getString(R.string.db_tbl_config);


        // An empty or missing config table ends the migration here. The helper is closed first
        // because this method created it.
        if (!configTableExists(context, dbHelper)) {
            dbHelper.close();
            return;
        }

        // getConfigValue opens and closes a second helper of its own; dbHelper is not used for
        // this read.
        String pickedPath = AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        String targetPath;


        // The target is the first external files directory, a separator and the prefix resource
        // joined as text. Example: directory /ext/files and prefix P give /ext/files/P.
        // initDatabase stores the same formula, so a fresh install already matches and nothing is
        // moved.
        targetPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);

        // The paths are compared as plain strings, so the same folder written another way, for
        // example with a trailing separator, counts as different and triggers a move attempt. A
        // null stored path skips the move but still reaches the update below.
        if (pickedPath != null && !pickedPath.equals(targetPath)) {

            File f = new File(pickedPath);
            File dest = new File(targetPath);

            try {
                // A failed move is only printed. Files may be split between the old and new
                // folders, and the stored path is still switched to the target below.
                moveFiles(f, dest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // cv carries the name column as well, with the same value the selection matches, so the
        // update leaves the row's name unchanged and sets its value to targetPath.
        cv.clear();
        cv.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        cv.put(context.getString(R.string.tc_cfg_param_value), targetPath);

        SQLiteDatabase db;

        try {
            db = dbHelper.getWritableDatabase();
            // update affects only an existing row; if the backup-path row is missing, nothing is
            // inserted. Errors are ignored.
            db.update(table, cv, selection, selArg);
        } catch (Exception e) {

        }

        // Closing here ends this method's own helper. getConfigValue closed its separate helper
        // earlier.
        dbHelper.close();

    }

    /**
     * Does the same steps as migrateBackupPath, but on a helper supplied by the caller. It never
     * closes dbHelper on any path, so the caller keeps ownership and must close it. getConfigValue
     * still opens and closes its own helper inside this call.
     */
    public static void migrateBackupPathWith(Context context, DatabaseHelper dbHelper) {


        // Same early exit as migrateBackupPath when the primary external files directory is not
        // available.
        File[] sdCardsPath = ContextCompat.getExternalFilesDirs(context, null);
        if (sdCardsPath[0] == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selArg = {context.getString(R.string.app_cfg_param_bcp_path)};
        String table = context.getResources().getString(R.string.db_tbl_config);


        // Returns without closing, because the helper belongs to the caller.
        if (!configTableExists(context, dbHelper)) {
            return;
        }

        String pickedPath = AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        String targetPath;


        // Same target formula as migrateBackupPath and initDatabase, so all three agree on where
        // backups live.
        targetPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);

        if (targetPath == null) {
            return;
        }


        // String comparison as in migrateBackupPath: a missing stored path skips the move, and any
        // different text triggers one.
        if (pickedPath != null && !pickedPath.equals(targetPath)) {

            File f = new File(pickedPath);
            File dest = new File(targetPath);

            try {
                // Move failures are printed and ignored, and the stored path is still updated.
                moveFiles(f, dest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cv.clear();
        cv.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        cv.put(context.getString(R.string.tc_cfg_param_value), targetPath);

        SQLiteDatabase db;

        try {
            // The update is done on the caller's database, and errors are swallowed so the caller
            // is never interrupted.
            db = dbHelper.getWritableDatabase();
            db.update(table, cv, selection, selArg);
        } catch (Exception e) {

        }

    }


    /**
     * Walks every application table in turn. For each, a one-row probe query decides whether to
     * run its CREATE TABLE and, for several tables, insert default or sample rows. Every path that
     * returns shows true; a failed insertOrThrow or a null defLang throws instead. The config
     * table is checked with configTableExists because it has no _id column; every later table is
     * probed by selecting _id and treating an exception as "missing".
     */
    public boolean initDatabase(String defLang) {

        SQLiteDatabase db;

        ContentValues cv;
        int seqNo;
        String[] columns;
        String table;
        Cursor cursor = null;

        // Resources come from the application context, while the helper below is built on the
        // stored context.
        Resources resources = context.getApplicationContext().getResources();
        boolean isOpeningSuccessful = true;

        // One helper is used for every step and closed once at the end. Each getWritableDatabase
        // call here returns the same database the helper already has open.
        DatabaseHelper dbh = new DatabaseHelper(context);
        columns = new String[1];
        // Every table created below, apart from config, starts with an _id column, so this probe
        // column is valid on any of them that already exists.
        columns[0] = "_id";

        // The same probe shape as configTableExists: the empty clauses are left out, so each probe
        // is a select of _id with LIMIT 1.
        String whereClause = "";
        String[] whereArgs = {};
        String groupBy = "";
        String having = "";
        String orderBy = "";
        String limit = "1";

        // The config table is handled first, before any other table exists or is seeded.
        table = context.getResources().getString(R.string.db_tbl_config);

        // This branch is also taken for a config table that exists but is empty. In that case
        // CREATE TABLE fails, isSuccessful becomes false and no defaults are written, so the table
        // stays empty.
        if (!configTableExists(context, dbh)) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(" + resources.getString(R.string.tc_cfg_param_name) +
                    " TEXT PRIMARY KEY," + resources.getString(R.string.tc_cfg_param_value) + " TEXT )";

            boolean isSuccessful = true;

            try {
                db = dbh.getWritableDatabase();
                // The statement has no IF NOT EXISTS clause, so it throws whenever the table is
                // already there, and that is what blocks the defaults.
                db.execSQL(command);
            } catch (Exception e4) {
                isSuccessful = false;
            }

            // create defaults

            if (isSuccessful) {

                // Sets the SQLite user version to 1 and the locale to the device default before
                // the inserts; the same settings are repeated in each seeding block below.
                db = dbh.getWritableDatabase();
                db.setVersion(1);
                db.setLocale(java.util.Locale.getDefault());
                db.setLockingEnabled(true);

                cv = new ContentValues();
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_days));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "1,2,3,4,5,6");
                // Each default is one row keyed by a name taken from resources. insertOrThrow
                // raises an exception on any failed insert, such as a repeated primary-key name,
                // so the rest of initDatabase would not run.
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_time_slot_size));
                // Defaults are stored as text even when they look numeric; readers get them back
                // through getString.
                cv.put(resources.getString(R.string.tc_cfg_param_value), "15");
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_keep_days));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "ALWAYS");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_from_hour));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "10:00");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_to_hour));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "19:00");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_use_as_label));
                // An Integer is put here, but the value column has TEXT affinity, so SQLite stores
                // it as text and readConfig returns its decimal string.
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getInteger(R.integer.OPT_LABEL_USE_TITLE));
                db.insertOrThrow(table, null, cv);

                cv.clear();
                // defLang must not be null, since its length is read. Any value shorter than two
                // characters, such as "" or "x", becomes "en"; "de" or longer values are kept
                // unchanged.
                String lang = defLang;
                if (lang.length() < 2) {
                    lang = "en";
                }
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_language));
                cv.put(resources.getString(R.string.tc_cfg_param_value), lang);
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_sms_sign));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "Android Application");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_calendar_layout_type));
                // Joining the integer resource with "" turns it into text before it is stored.
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY) + "");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_view_days));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "7");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_lastSyncTs));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "-1");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_dev1));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_dev2));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                boolean useGsm = false;
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_useGsm));
                // check telephony capability
                if (ConnectivityUtils.hasTelephony(context) || ConnectivityUtils.hasSmsSupport(context)) {
                    useGsm = true;
                }

                cv.put(resources.getString(R.string.tc_cfg_param_value), useGsm ? "Y" : "N");
                db.insertOrThrow(table, null, cv);


                new IoTypingTools();

                // Same formula as the migration targets, so a later migrateBackupPath call finds
                // the stored path already equal to its target and moves nothing.
                String targetDirName = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_bcp_path));
                cv.put(resources.getString(R.string.tc_cfg_param_value), targetDirName);
                db.insertOrThrow(table, null, cv);

                // make sure the folder for db backups exists
                File file = new File(targetDirName);
                // mkdirs reports failure by returning false, which is not checked here; the catch
                // handles only thrown exceptions. The backup path row is already stored either
                // way.
                if (!file.isDirectory()) {
                    try {
                        file.mkdirs();
                    } catch (Exception e) {
                    }
                }

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdToneName));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdToneUriStr));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdVolume));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "5");
                db.insertOrThrow(table, null, cv);

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_alertPeriodMs));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "15000"); // 15s
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgSimpleTemplate));
                // The message templates come from the localized resources, so the stored default
                // text is whatever language the resources resolve to during this call.
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_simpleMessage_default));
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgExtTemplate));
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_extendedMessage_default));
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgRmdTemplate));
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_reminder_default));
                db.insertOrThrow(table, null, cv);


                // ads counter
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_adCnt_dpAct));
                // Both ad counters start at the text "0" and are read back as strings.
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);


                // ads counter
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_adCnt_mtvAct));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);


                // appointment default duration
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvDur));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                // Default duration and the reminder defaults below are stored as text, like every
                // other config value.
                db.insertOrThrow(table, null, cv);


                // appointment default reminder minutes
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvRmd));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "-1");
                db.insertOrThrow(table, null, cv);


                // appointment default sms reminder minutes
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvSmsRmd));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "-1");
                db.insertOrThrow(table, null, cv);

                // payment units
                String paymentUnits = "";
                try {
                    // Currency.getInstance(Locale) throws IllegalArgumentException when the
                    // locale's country is not a supported ISO 3166 code, for example a
                    // language-only locale. It returns null for a country with no currency. Both
                    // cases leave paymentUnits empty.
                    Currency currency = Currency.getInstance(context.getResources().getConfiguration().locale);
                    if (currency != null) paymentUnits = currency.getSymbol();
                } catch (IllegalArgumentException e) {
                }

                // An empty symbol, whether from an exception, a null currency or an empty result,
                // falls back to the default unit resource.
                if (paymentUnits.isEmpty()) {
                    paymentUnits = resources.getString(R.string.text_defaultPayUnit);
                }

                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_paymentUnits));
                cv.put(resources.getString(R.string.tc_cfg_param_value), paymentUnits);
                db.insertOrThrow(table, null, cv);

                // last known location
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_lastKnownLocation));
                // Each location default is one comma-separated text value, not two numeric
                // columns. The target value below also has a space after the comma, so readers
                // must accept that spacing.
                cv.put(resources.getString(R.string.tc_cfg_param_value), "52.516449,13.420381");
                db.insertOrThrow(table, null, cv);


                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_targetLocation));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "52.515703, 13.423432");
                db.insertOrThrow(table, null, cv);


                // map icons switch
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_targetOnMapEnabled));
                // The switches in this part of the table are stored as the text "1" or "0".
                cv.put(resources.getString(R.string.tc_cfg_param_value), "1");
                db.insertOrThrow(table, null, cv);

                // track my location
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_trackMyLocation));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);


                // message template on rsv created
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_autoConfirm_created));
                db.insertOrThrow(table, null, cv);

                // message template on rsv cancelled
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_autoConfirm_cancelled));
                db.insertOrThrow(table, null, cv);

                // create auto sms switch
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_autoSmsOnRsvCreated));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);

                // close rsv sms switch
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);

                // distance units
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_distanceUnit));
                // The distance unit starts at "0"; this code gives no meaning for the value.
                cv.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.insertOrThrow(table, null, cv);


                // web calendar name
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coName));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                // The web calendar fields start as empty text, so a read through getConfigValue
                // returns "" rather than null.
                db.insertOrThrow(table, null, cv);

                // web calendar description
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coDescr));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);


                // web calendar tel number
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coTel));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);


                // web calendar e-mail
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coEma));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                // web calendar location
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coLocLat));
                // 0 + "" gives the text "0" for both coordinates of the web calendar location.
                cv.put(resources.getString(R.string.tc_cfg_param_value), 0 + "");
                db.insertOrThrow(table, null, cv);

                // web calendar location
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coLocLng));
                cv.put(resources.getString(R.string.tc_cfg_param_value), 0 + "");
                db.insertOrThrow(table, null, cv);

                // web calendar subdir
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_subDir));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                // web calendar password
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_pass));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                // web calendar order number
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_orderNo));
                cv.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.insertOrThrow(table, null, cv);

                // web calendar list label type
                cv.clear();
                cv.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_labelType));
                // The default label type comes from a string resource rather than a literal.
                cv.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.webCal_labelType_DEFAULT));
                db.insertOrThrow(table, null, cv);

            }

        }

        // These hold the row ids returned by the group inserts below. They stay 0 unless the
        // servant table is created in this call. The sample customers and appointments later store
        // them as group ids.
        long servant1 = 0;
        long servant2 = 0;
        long servant3 = 0;
        long servant4 = 0;
        long servant5 = 0;
        long servant6 = 0;
        long servant7 = 0;
        long servant8 = 0;
        long servant9 = 0;
        long servant10 = 0;
        long servant11 = 0;
        long servant12 = 0;
        long servant13 = 0;
        long servant14 = 0;
        long servant15 = 0;
        // From here on the probe query on a table decides whether that table is created; an
        // exception means it is treated as missing.
        table = resources.getString(R.string.db_tbl_servant);
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            // isOpeningSuccessful is still true from its declaration at this point, so only this
            // probe's failure can lead into the creation block.
            isOpeningSuccessful = false;
        }

        // Creates the group table and inserts fifteen sample groups. Their row ids are kept for
        // the customer and appointment samples below.
        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_servant_phonebook_id) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_servant_name) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_servant_surname) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_servant_tel_no) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_servant_email) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_servant_note) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_servant_is_default) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1," +
                    resources.getString(R.string.tc_servant_const_id) + " INTEGER," +
                    resources.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";


            // A failed CREATE is ignored; if the table is still missing, the first insertOrThrow
            // below throws and ends initDatabase.
            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }

            db = dbh.getWritableDatabase();
            db.setVersion(1);
            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);

            cv = new ContentValues();
            cv.clear();
            // Each sample group uses the same resource text for name and note, a constant id from
            // integer resources, and list position ServantIds.listPositions[n] for n from 1 to 15;
            // index 0 is not used here.
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp1_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp1_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT1_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[1]);
            servant1 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp2_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp2_name));
            // Only the second sample group sets is_default to 1; the others get the column default
            // 0.
            cv.put(resources.getString(R.string.tc_servant_is_default), 1);
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT2_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[2]);
            servant2 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp3_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp3_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT3_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[3]);
            servant3 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp4_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp4_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT4_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[4]);
            servant4 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp5_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp5_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT5_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[5]);
            servant5 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp6_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp6_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT6_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[6]);
            servant6 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp7_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp7_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT7_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[7]);
            servant7 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp8_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp8_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT8_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[8]);
            servant8 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp9_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp9_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT9_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[9]);
            servant9 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp10_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp10_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT10_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[10]);
            servant10 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp11_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp11_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT11_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[11]);
            servant11 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp12_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp12_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT12_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[12]);
            servant12 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp13_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp13_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT13_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[13]);
            servant13 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp14_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp14_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT14_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[14]);
            servant14 = db.insertOrThrow(table, null, cv);


            cv.clear();
            cv.put(resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp15_name));
            cv.put(resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp15_name));
            cv.put(resources.getString(R.string.tc_servant_const_id), resources.getInteger(R.integer.SERVANT15_CONST_ID));
            cv.put(resources.getString(R.string.tc_grp_list_position), ServantIds.listPositions[15]);
            // The last group insert; servant1 to servant15 now hold the new row ids, starting at 1
            // in a freshly created table.
            servant15 = db.insertOrThrow(table, null, cv);


        }

        // Receives service row ids, but only indices 0 to 3 are filled, and only when the service
        // table is created in this call; every other slot stays 0. The appointment samples read
        // indices 0 to 3.
        long[] srvcId = new long[17];
        table = resources.getString(R.string.db_tbl_service);
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        // Creates the service table and inserts four sample services from parallel resource
        // arrays.
        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT ''," +
                    resources.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT ''," +
                    resources.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0," +
                    resources.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1," +
                    resources.getString(R.string.tc_srvc_def_dur_mins) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0)";

            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }

            db = dbh.getWritableDatabase();
            db.setVersion(1);
            db.setLocale(Locale.getDefault());

            cv = new ContentValues();

            // The four arrays are parallel: index i picks the name, description, price and
            // duration of the same sample service.
            int[] testSrvcName = {R.string.test_srvc3_name, R.string.test_srvc4_name, R.string.test_srvc5_name, R.string.test_srvc6_name};
            int[] testSrvcDescr = {R.string.test_srvc3_descr, R.string.test_srvc4_descr, R.string.test_srvc5_descr, R.string.test_srvc6_descr};
            int[] testSrvcPrice = {R.string.test_srvc3_price, R.string.test_srvc4_price, R.string.test_srvc5_price, R.string.test_srvc6_price};
            int[] testSrvcDur = {R.string.test_srvc3_dur_mins, R.string.test_srvc4_dur_mins, R.string.test_srvc5_dur_mins, R.string.test_srvc6_dur_mins};

            int i;
            for (i = 0; i < 4; ++i) {

                cv.clear();
                cv.put(resources.getString(R.string.tc_srvc_name), resources.getString(testSrvcName[i]));
                cv.put(resources.getString(R.string.tc_srvc_note), resources.getString(testSrvcDescr[i]));
                // Only the first sample service, i == 0, is flagged as default.
                cv.put(resources.getString(R.string.tc_srvc_is_default), (i == 0) ? 1 : 0);
                // Price and duration are stored as resource strings and parsed here, so a resource
                // that is not a number throws NumberFormatException and stops initDatabase.
                cv.put(resources.getString(R.string.tc_srvc_price), Double.parseDouble(resources.getString(testSrvcPrice[i])));
                cv.put(resources.getString(R.string.tc_srvc_def_dur_mins), Integer.parseInt(resources.getString(testSrvcDur[i])));
                srvcId[i] = db.insertOrThrow(table, null, cv);
            }

        }

        // Customer row ids used as participants in the appointment samples and as the timeline
        // parent. They stay 0 unless the user table is created here.
        long cu1 = 0;
        long cu2 = 0;
        long cu3 = 0;
        long cu4 = 0;
        long cu5 = 0;
        long cu6 = 0;
        long cu7 = 0;

        table = resources.getString(R.string.db_tbl_user);
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        // Creates the user table and inserts seven sample customers, each linked to one of the
        // first seven groups.
        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_user_group_id) + " INTEGER," +
                    resources.getString(R.string.tc_user_phonebook_id) + " INTEGER," +
                    resources.getString(R.string.tc_user_name) + " TEXT," +
                    resources.getString(R.string.tc_user_surname) + " TEXT, " +
                    resources.getString(R.string.tc_user_tel_no) + " TEXT, " +
                    resources.getString(R.string.tc_user_email) + " TEXT," +
                    resources.getString(R.string.tc_user_address) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_user_loc_lat) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_user_loc_lng) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_user_note) + " TEXT," +
                    resources.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";


            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }


            db = dbh.getWritableDatabase();
            db.setVersion(1);
            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);

            cv = new ContentValues();
            cv.clear();
            // The group id is a row id saved above, so it is 0 when the group table already
            // existed before this call.
            cv.put(resources.getString(R.string.tc_user_group_id), servant1);
            // A phonebook id of -1 is stored for every sample customer.
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer1_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer1_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+41601601601");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema1.com");
            // Addresses are the address resource text with a suffix from _1 to _7.
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_1");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer1_note));
            // Coordinates are stored as REAL in the latitude and longitude columns, not as text
            // like the config locations.
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.605481);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 13.231884);
            // insertOrThrow throws instead of returning -1, so a saved id is always a real row id.
            cu1 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant2);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer2_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer2_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+42602602602");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema2.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_2");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer2_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.199137);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 13.920575);
            cu2 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant3);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer3_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer3_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+43603603603");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema3.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_3");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer3_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.625187);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 13.686836);
            cu3 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant4);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer4_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer4_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+44604604604");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema4.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_4");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer4_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.541306);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 13.226110);
            cu4 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant5);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer5_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer5_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+45605605605");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema5.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_5");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer5_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.506425);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 14.135757);
            cu5 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant6);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer6_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer6_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+46606606606");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema6.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_6");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer6_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.409990);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 13.060056);
            cu6 = db.insertOrThrow(table, null, cv);

            cv.clear();
            cv.put(resources.getString(R.string.tc_user_group_id), servant7);
            cv.put(resources.getString(R.string.tc_user_phonebook_id), -1);
            cv.put(resources.getString(R.string.tc_user_name), resources.getString(R.string.test_customer7_surname));
            cv.put(resources.getString(R.string.tc_user_surname), resources.getString(R.string.test_customer7_name));
            cv.put(resources.getString(R.string.tc_user_tel_no), "+47607607607");
            cv.put(resources.getString(R.string.tc_user_email), "ema@ema7.com");
            cv.put(resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_7");
            cv.put(resources.getString(R.string.tc_user_note), resources.getString(R.string.test_customer7_note));
            cv.put(resources.getString(R.string.tc_user_loc_lat), 52.415183);
            cv.put(resources.getString(R.string.tc_user_loc_lng), 12.437325);
            // cu1 to cu7 now hold the new customer row ids, 1 to 7 in a freshly created table.
            cu7 = db.insertOrThrow(table, null, cv);


        }


        // create images table
        table = resources.getString(R.string.db_tbl_cuphoto);
        // The photo table is only created; no sample rows are added.
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }
        }

        // The appointment table gets 24 sample rows when it is created here: eight per day on
        // three days in a row.
        table = resources.getString(R.string.db_tbl_appointment);
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        // The DDL embeds the integer resources for the default repeat mode and state, so rows that
        // leave these columns out get those values.
        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_rsv_repeat_mode) + " INTEGER DEFAULT " + resources.getInteger(R.integer.DONT_REPEAT_CONST_ID) + "," +
                    resources.getString(R.string.tc_rsv_seq_id) + " INTEGER DEFAULT -1," +   // id of the main record of the sequence
                    resources.getString(R.string.tc_rsv_seq_to_date) + " DATE DEFAULT 'NULL'," + // end date for the sequence
                    resources.getString(R.string.tc_rsv_state) + " INTEGER DEFAULT " + resources.getInteger(R.integer.APPOINTMENT_STATE_OK) + "," +
                    resources.getString(R.string.tc_rsv_year) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_month) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_day) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_hour) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_minute) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_end_hour) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_end_minute) + " INTEGER," +
                    resources.getString(R.string.tc_rsv_duration) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_rsv_title) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_rsv_note) + " TEXT," +
                    resources.getString(R.string.tc_rsv_grp_id) + " INTEGER," +
                    resources.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_reminder_minutes) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_reminder_mode) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_sms_reminder_mode) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_rsv_persons_list) + " TEXT DEFAULT ''" + ", " +
                    resources.getString(R.string.tc_rsv_progress_note) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_rsv_loc_lat) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_rsv_loc_lng) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_rsv_srvcs) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_rsv_rtc_start_ts) + " DATE DEFAULT 0," +
                    resources.getString(R.string.tc_rsv_rtc_duration_ms) + " DATE DEFAULT 0)";

            // A failed CREATE is ignored, as in the other blocks; a missing table then makes the
            // first insert throw.
            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }


            cv = new ContentValues();

            String srvcList;
            String title;
            // The samples start on today's date. The calendar is moved one day forward at the end
            // of each pass, so passes x = 0, 1 and 2 fill today, tomorrow and the day after.
            Calendar cal = Calendar.getInstance();
            // seqNo goes up after every insert across all passes, so the sample titles end in 0 to
            // 23.
            seqNo = 0;
            for (int x = 0; x < 3; ++x) {

                // The database settings are applied again on each pass; the database is the same
                // one each time.
                db = dbh.getWritableDatabase();
                db.setVersion(1);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);

                // A service list is a comma-separated list of id:n pairs. This first one has no
                // leading comma, while the later ones start with a comma. With service ids 1 to 4
                // this gives "1:0". If the service table already existed, every id is 0, giving
                // "0:0".
                srvcList = srvcId[0] + ":0";
                cv.clear();
                // Only this first appointment of each day sets the repeat mode and sequence end
                // date itself; the others rely on the column defaults.
                cv.put(resources.getString(R.string.tc_rsv_repeat_mode), resources.getInteger(R.integer.DONT_REPEAT_CONST_ID));
                cv.put(resources.getString(R.string.tc_rsv_seq_to_date), "2013-07-01");
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is stored as 0 and December as 11.
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                // Times shift by one hour per pass. On the first pass the eight samples are at
                // 10:15, 10:30, 10:45, 11:00, 11:30, 11:45, 12:00 and 12:15; on the second pass
                // each is an hour later, at 11:15 to 13:15.
                cv.put(resources.getString(R.string.tc_rsv_hour), 10 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 15);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                if (x == 0) {
                    // Participants are stored as a comma-separated list of customer row ids. With
                    // ids 1 to 7 this first pass stores "7,2".
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu7 + "," + cu2);
                } else if (x == 1) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu2 + "," + cu3);
                } else {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu7 + "," + cu6);
                }
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                // The title is the title resource plus the current seqNo, which is then increased;
                // the first sample becomes that text followed by 0.
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment1_note));
                // The group id comes from the saved servant ids, so it is 0 when the group table
                // already existed.
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant9);

                // Only the first appointment of each day sets reminder mode 1; the other samples
                // keep the column default -1.
                cv.put(resources.getString(R.string.tc_reminder_mode), 1);

                cv.put(resources.getString(R.string.tc_rsv_srvcs), srvcList);
                db.insertOrThrow(table, null, cv);

                // next test appointment with two services
                srvcList = "," + srvcId[1] + ":0" + "," + srvcId[2] + ":3";
                // cv is cleared for each sample, so the repeat mode and sequence date from the
                // first sample are not carried over and the column defaults apply.
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 10 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 30);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                if (x == 0) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu2 + "," + cu3);
                } else if (x == 1) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu3 + "," + cu4);
                } else {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), cu5 + "," + cu3);
                }
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment2_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant1);

                cv.put(resources.getString(R.string.tc_rsv_srvcs), srvcList);


                db.insertOrThrow(table, null, cv);


                // next test appointment with two services
                srvcList = "," + srvcId[2] + ":3" + "," + srvcId[3] + ":0";
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 10 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 45);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                if (x == 0) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu3);
                } else if (x == 1) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu6);
                } else {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu7);
                }
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment3_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant4);

                cv.put(resources.getString(R.string.tc_rsv_srvcs), srvcList);


                db.insertOrThrow(table, null, cv);


                // next test appointment
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 11 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 0);
                // This sample lasts 30 minutes; the other samples use 15.
                cv.put(resources.getString(R.string.tc_rsv_duration), 30);
                if (x == 0) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu6 + "," + cu7);
                } else if (x == 1) {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu1 + "," + cu2);
                } else {
                    cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu6 + "," + cu5);
                }
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment4_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant3);

                // This sample and the ones after it have no service list, so they get the column
                // default ''.
                db.insertOrThrow(table, null, cv);


                // next test appointment
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 11 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 30);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                // The fifth and sixth samples both list only the first customer.
                cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu1);
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment5_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant7);

                db.insertOrThrow(table, null, cv);


                // next test appointment
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 11 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 45);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu1);
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment6_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant2);


                db.insertOrThrow(table, null, cv);


                // next test appointment
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 12 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 0);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu2);
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment7_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant11);


                db.insertOrThrow(table, null, cv);


                // next test appointment
                cv.clear();
                cv.put(resources.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                cv.put(resources.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                cv.put(resources.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(resources.getString(R.string.tc_rsv_hour), 12 + x);
                cv.put(resources.getString(R.string.tc_rsv_minute), 15);
                cv.put(resources.getString(R.string.tc_rsv_duration), 15);
                cv.put(resources.getString(R.string.tc_rsv_persons_list), "" + cu3);
                cv.put(resources.getString(R.string.tc_rsv_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

                title = resources.getString(R.string.text_Title);
                cv.put(resources.getString(R.string.tc_rsv_title), title + seqNo++);

                cv.put(resources.getString(R.string.tc_rsv_note), resources.getString(R.string.test_appointment8_note));
                cv.put(resources.getString(R.string.tc_rsv_grp_id), servant13);

                // The last insert of each pass; the calendar then moves one day forward for the
                // next pass.
                db.insertOrThrow(table, null, cv);

                // advance one day for the test appointments
                cal.add(Calendar.DATE, 1);

            }
        }


        // create todo list table
        table = resources.getString(R.string.db_tbl_todotask);
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_todotask_due_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_todotask_rsv_id) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_todotask_subitem_id) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_todotask_done) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_todotask_done_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_todotask_title) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_todotask_desc) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_create_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1, " +
                    resources.getString(R.string.tc_todotask_reminder_mode) + " INTEGER DEFAULT -1 )";


            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }

            // create several test records from 7:00 of the current day, 15 minutes apart

            Calendar c = Calendar.getInstance();
            // Seconds, hour and minute are set, but milliseconds keep their value from
            // getInstance, so the due times carry that leftover fraction of a second.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.HOUR_OF_DAY, 7);
            c.set(Calendar.MINUTE, 0);

            // Five tasks due 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and 08:00. Only the
            // fourth, x == 3 at 07:45, is marked done. Titles are the task resource text followed
            // by -1 to -5.
            for (int x = 0; x < 5; ++x) {

                cv = new ContentValues();
                cv.clear();
                // Due times are stored as epoch milliseconds in a column declared DATE.
                cv.put(resources.getString(R.string.tc_todotask_due_ts), c.getTimeInMillis());
                if (x == 3) cv.put(resources.getString(R.string.tc_todotask_done), 1);
                else cv.put(resources.getString(R.string.tc_todotask_done), 0);
                cv.put(resources.getString(R.string.tc_todotask_title), resources.getString(R.string.text_Task) + "-" + (x + 1));
                db = dbh.getWritableDatabase();
                db.insertOrThrow(table, null, cv);

                c.add(Calendar.MINUTE, 15);
            }

        }


        // create history table
        table = resources.getString(R.string.db_tbl_history);
        // The history table is only created; no sample rows are added.
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_hist_title) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_hist_rsv_grp_name) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_from_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_hist_rsv_to_ts) + " DATE DEFAULT -1," +
                    resources.getString(R.string.tc_hist_rsv_dur) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_desc) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_progress) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_closing_comment) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_services_text) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_paymentTotal) + "  REAL DEFAULT 0.0," +
                    resources.getString(R.string.tc_hist_rsv_paymentDiscount) + "  REAL DEFAULT 0.0," +
                    resources.getString(R.string.tc_hist_rsv_paymentAdvance) + "  REAL DEFAULT 0.0," +
                    resources.getString(R.string.tc_hist_rsv_paymentDeposit) + "  REAL DEFAULT 0.0," +
                    resources.getString(R.string.tc_hist_rsv_paymentUnit) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_employee_text) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_resource_text) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.tc_hist_rsv_id) + " INTEGER DEFAULT 0 )";


            // As in the other blocks, a failed CREATE does not stop initialization.
            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);

            } catch (Exception e) {
                e.toString();
            }

            cv = new ContentValues();

            Calendar.getInstance();

        }

        // create history services table
        table = resources.getString(R.string.tbl_history_rsv_service);
        // The history services table is only created and starts empty.
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            String command = "CREATE TABLE " + table + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_hrs_hist_id) + "  INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hrs_srvc_id) + "  INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";

            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);

            } catch (Exception e) {
                e.toString();
            }

        }

        // create history customers table
        table = resources.getString(R.string.tbl_history_cu_rsv);
        // The history customers table is only created and starts empty.
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            String command = "CREATE TABLE " + table + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_hcur_hist_id) + "  INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hcur_cu_id) + "  INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )";

            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);

            } catch (Exception e) {
                e.toString();
            }

        }


        // create reminder table
        table = resources.getString(R.string.tbl_reminder);
        // When the reminder table is created here, alarms are rebuilt from the database straight
        // after the CREATE.
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            // recreate table -- if corrupted
            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0," +
                    resources.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";


            // A failed CREATE is ignored, and refreshAlarms below still runs.
            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }

            // reschedule reminders according to DB data

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);

            ReminderScheduler reminderScheduler = new ReminderScheduler();
            reminderScheduler.refreshAlarms(context, dbh);

        }

        // The timeline table gets eleven sample entries for the first customer when it is created
        // here.
        table = resources.getString(R.string.tbl_timeline);
        isOpeningSuccessful = true;
        try {
            db = dbh.getWritableDatabase();
            cursor = db.query(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            isOpeningSuccessful = false;
        }

        if (!isOpeningSuccessful) {

            String command = "CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.tc_tmln_ts) + " DATE DEFAULT 0," +
                    resources.getString(R.string.tc_tmln_title) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";


            try {
                db = dbh.getWritableDatabase();
                db.execSQL(command);
            } catch (Exception e) {
            }

            // Milliseconds are set to zero here and again on every step of the loop below.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);

            cv = new ContentValues();
            String note;
            // Each step goes back one day, sets the minute to 15 and adds 12 hours, so each entry
            // is 12 hours earlier than the one before, always at a quarter past. Starting at 09:40
            // gives yesterday 21:15, yesterday 09:15, two days ago 21:15, and so on.
            for (int i = 0; i < 11; ++i) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 15);
                cal.add(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MILLISECOND, 0);

                cv.clear();
                // The parent is the first sample customer's row id, or 0 when the user table
                // already existed.
                cv.put(context.getString(R.string.tc_tmln_parent_id), cu1);
                cv.put(context.getString(R.string.tc_tmln_ts), cal.getTimeInMillis());
                cv.put(context.getString(R.string.tc_tmln_title), context.getString(R.string.text_Title) + "-" + i);
                note = "";
                for (int x = 0; x <= i && x < 10; ++x) {
                    if (x > 0) note += "\n";
                    note += context.getString(R.string.text_Description) + " text " + x;
                }
                cv.put(context.getString(R.string.tc_tmln_note), note);

                db = dbh.getWritableDatabase();
                db.insertOrThrow(table, null, cv);
            }

        }


        // Closes the cursor held in the variable, which comes from the last probe query that
        // succeeded.
        if (null != cursor)
            cursor.close();

        // The shared helper is closed only here, after every table block has run.
        dbh.close();

        // Billing and ads setup run on every call, whether or not any table was created.
        PostInstallTasks.initBilling(context);
        PostInstallTasks.initAds(context);

        // The only return; failures above are either swallowed or thrown, so callers never see
        // false.
        return true;
    }


}
