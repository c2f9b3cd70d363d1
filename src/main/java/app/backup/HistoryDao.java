/*
 * Stores and exports rows of one history table whose records hold hist_id, cu_id and cu_name
 * columns. loadHistoryList turns every row into a delimited text record, reading each row's fields
 * through loadHistoryValues and Base64-encoding them. saveHistoryValues parses such field strings
 * back, decodes them and inserts the row through insertHistory. The field indexes 0, 1 and 2
 * written by the export are the ones the import matches on, so both sides must change together.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class HistoryDao {

    /**
     * Matches on the tc_hcur_hist_id column, not on the tc_id key that loadHistoryValues looks
     * rows up by, so every row sharing that history id is removed.
     */
    public static void deleteHistoryById(long id, Context ctx, DatabaseHelper databaseHelper) {

        String TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        String clause = ctx.getString(R.string.tc_hcur_hist_id) + " = ?";

        String[] filter = new String[1];
        filter[0] = "" + id;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(TABLE, clause, filter);
    }

    /**
     * Returns true when the delete completed, whatever the number of rows removed, including an
     * empty table.
     */
    public static boolean deleteAllHistory(Context ctx, DatabaseHelper databaseHelper) {
        String TABLE = ctx.getString(R.string.tbl_history_cu_rsv);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int res = db.delete(TABLE, null, null);

        if (res < 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns the new row id; insertOrThrow throws SQLException rather than returning -1 when the
     * insert fails.
     */
    public static long insertHistory(ContentValues nValues, Context ctx, DatabaseHelper databaseHelper) {
        String TABLE = ctx.getString(R.string.tbl_history_cu_rsv);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        return db.insertOrThrow(TABLE, null, nValues);
    }

    public static ArrayList<String> loadHistoryList(Context ctx, DatabaseHelper databaseHelper) {

        ArrayList<String> dataList = new ArrayList<String>();

        String TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        String CONTENT_ITEM_ENTRY_START = ctx.getString(R.string.a45f);

        String[] dataColums = {ctx.getString(R.string.tc_id)};

        String data = "";

        long Id = 0;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Only row ids are fetched here; each row's fields come from a separate loadHistoryValues
        // query below.
        Cursor crs = db.query(TABLE, dataColums, null, null, null, null, null, null);

        String delim_start = ctx.getString(R.string.lt);
        String delim_end = ctx.getString(R.string.gt);
        String delim_col_end = ctx.getString(R.string.nlt);
        String col_data_delim_single = ctx.getString(R.string.dr);
        String no_data_delim_single = ctx.getString(R.string.ndr);

        data = ctx.getString(R.string.ltt) + CONTENT_ITEM_ENTRY_START + ctx.getString(R.string.nltt);

        int ii = 0;
        // With no rows the result is null, not an empty list, so callers must check for null.
        if (crs != null && crs.moveToFirst()) {

            // only the first record carries the list header
            String params = data;
            do {
                Id = new Long(crs.getLong(crs.getColumnIndex(ctx.getString(R.string.tc_id))));
                // Each record carries the dr marker, the row id and the gt marker, followed by one
                // entry per field.
                params += col_data_delim_single + Id + delim_end;

                ContentValues values = loadHistoryValues(Id, ctx, databaseHelper);
                ContactEntry history = new ContactEntry(Id, values);

                // Each field is written as lt + index + gt + Base64 value + nlt + index + gt;
                // saveHistoryValues recognises a field by that same lt + index + gt prefix.
                params += delim_start + "0" + delim_end + BackupManager2.base64Encode("" + history.getValues().getAsLong(ctx.getString(R.string.tc_hcur_hist_id))) + delim_col_end + "0" + delim_end;
                params += delim_start + "1" + delim_end + BackupManager2.base64Encode("" + history.getValues().getAsLong(ctx.getString(R.string.tc_hcur_cu_id))) + delim_col_end + "1" + delim_end;
                params += delim_start + "2" + delim_end + BackupManager2.base64Encode("" + history.getValues().getAsString(ctx.getString(R.string.tc_hcur_cu_name))) + delim_col_end + "2" + delim_end;

                data = params;
                params = "";
                // The ndr marker closes the record, and ii keeps the records in cursor order.
                data += no_data_delim_single;
                dataList.add(ii++, data);
            } while (crs.moveToNext());
        } else {
            dataList = null;
        }

        if (crs != null) crs.close();

        return dataList;
    }

    /**
     * Looks the row up by its tc_id key and copies the three hcur columns; returns null when no
     * row matches.
     */
    public static ContentValues loadHistoryValues(long Id, Context ctx, DatabaseHelper databaseHelper) {
        ContentValues ret = new ContentValues();

        String TABLE = ctx.getString(R.string.tbl_history_cu_rsv);
        String CLAUSE = ctx.getString(R.string.tc_id) + " = ?";
        String[] FILTER = new String[1];
        FILTER[0] = "" + Id;

        String[] dataColums = {"*"};

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor crs = db.query(TABLE, dataColums, CLAUSE, FILTER, null, null, null, null);

        if (crs != null && crs.moveToFirst()) {

            ret.put(ctx.getString(R.string.tc_hcur_hist_id), new Long(crs.getLong(crs.getColumnIndex(ctx.getString(R.string.tc_hcur_hist_id)))));
            ret.put(ctx.getString(R.string.tc_hcur_cu_id), new Long(crs.getLong(crs.getColumnIndex(ctx.getString(R.string.tc_hcur_cu_id)))));
            ret.put(ctx.getString(R.string.tc_hcur_cu_name), crs.getString(crs.getColumnIndex(ctx.getString(R.string.tc_hcur_cu_name))));

        } else ret = null;

        if (crs != null) crs.close();

        return ret;
    }

    public static void saveHistoryValues(Context ctx, DatabaseHelper databaseHelper, long historyId, String[] data) {

        ContentValues cv = new ContentValues();

        String delim_start = ctx.getString(R.string.lt);
        String delim_end = ctx.getString(R.string.gt);

        try {
            // The row id is forced to historyId, whatever the strings hold.
            cv.put(ctx.getString(R.string.tc_id), new Long(historyId));
            for (String col : data) {
                // Strings that match none of the three prefixes are skipped.
                if (col.startsWith(delim_start + "0" + delim_end)) {
                    // The value is everything after the first '>' character, Base64-decoded and,
                    // for fields 0 and 1, parsed as a number; text that fails to decode or parse
                    // throws.
                    cv.put(ctx.getString(R.string.tc_hcur_hist_id), new Long(BackupManager2.base64Decode(col.substring(col.indexOf(">") + 1, col.length()))));
                } else if (col.startsWith(delim_start + "1" + delim_end)) {
                    cv.put(ctx.getString(R.string.tc_hcur_cu_id), new Long(BackupManager2.base64Decode(col.substring(col.indexOf(">") + 1, col.length()))));
                } else if (col.startsWith(delim_start + "2" + delim_end)) {
                    cv.put(ctx.getString(R.string.tc_hcur_cu_name), BackupManager2.base64Decode(col.substring(col.indexOf(">") + 1, col.length())));
                } else continue;
            }
        } catch (Exception ee) {
            // Any failure, including a null data array, drops the whole record, so a partly valid
            // row is never inserted.
            cv = null;
        }

        // The insert sits outside the try, so an SQLException from insertOrThrow, such as a
        // constraint failure, reaches the caller.
        if (cv != null)
            insertHistory(cv, ctx, databaseHelper);
    }

}
