/*
 * Reads, writes and serializes rows of the service-history table whose name comes from a string
 * resource. exportAll lists every row id, loads each row through getById and turns it into one
 * text record of five base64-encoded fields. parseAndInsert reverses one such record and stores it
 * through insert. Table and column names and the record delimiters all come from string resources
 * via the given Context, so export and import must see the same resources to match.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * getColumnIndex can return -1, and its results are passed to the cursor getters unchecked, so the
 * lint range check is suppressed.
 */
@SuppressLint("Range")
public class HistoryServiceDb {

    /**
     * A null where clause deletes every row. The result is true only when exactly one row was
     * removed, so clearing a table of several rows returns false.
     */
    public static boolean deleteAll(Context cntxt, DatabaseHelper  dbh) {
        SQLiteDatabase    dbRw = dbh.getWritableDatabase();
        String            where = null;
        String []         whereArgs = null;
        int               rows = 0;

        String tbl = cntxt.getString(R.string.tbl_history_rsv_service);
        rows = dbRw.delete(tbl, where, whereArgs);
        boolean result = (rows == 1);
        return result;
    }

    /**
     * Matches on the tc_hrs_hist_id column, not on tc_id, and ignores how many rows were deleted.
     * For id 42, rows whose column equals '42' are removed.
     */
    public static void deleteById(long id, Context cntxt, DatabaseHelper  dbh) {
        SQLiteDatabase    dbRw = dbh.getWritableDatabase();
        String            where = null;
        String []         whereArgs = null;

        where = " " + cntxt.getString(R.string.tc_hrs_hist_id) + " = ?";
        whereArgs = new String[]{ id + ""};
        String tbl = cntxt.getString(R.string.tbl_history_rsv_service);

        dbRw.delete(tbl, where, whereArgs);
    }

    public static ArrayList<String> exportAll(Context cntxt, DatabaseHelper  dbh) {
        ArrayList<String> recordList = new ArrayList<String>();
        String tbl = cntxt.getString(R.string.tbl_history_rsv_service);
        SQLiteDatabase dbRw = dbh.getWritableDatabase();
        String gt  = cntxt.getString(R.string.gt);
        String lt  = cntxt.getString(R.string.lt);
        String headerText  = cntxt.getString(R.string.a44f);
        String dr = cntxt.getString(R.string.dr);
        String ndr = cntxt.getString(R.string.ndr);
        String nlt = cntxt.getString(R.string.nlt);
        String ltt = cntxt.getString(R.string.ltt);
        String nltt = cntxt.getString(R.string.nltt);
        // The ltt/nltt-wrapped header is prepended to the text of the first record string; it is
        // not a separate list entry.
        String record = ltt + headerText + nltt;
        Cursor cursor = null;

        String       select = null;
        String[]     selectArgs = null;
        String       groupBy = null;
        String       having = null;
        String       orderBy = null;
        String       limit = null;
        // Only the id column is queried here; each full row comes from a separate getById query.
        String[] colList  = new String[]{cntxt.getString(R.string.tc_id)};


        Long id;

        cursor = dbRw.query(tbl, colList, select, selectArgs, groupBy, having, orderBy, limit);

        int k = 0;
        // An empty table gives null rather than an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                id = new Long(cursor.getLong(cursor.getColumnIndex(cntxt.getString(R.string.tc_id))));
                // Each record opens with dr, the row id and gt, then lists fields 0 to 4, each as
                // lt + index + gt + base64 text + nlt + index + gt, and ends with ndr. For
                // example, id 7 gives dr + "7" + gt, then lt + "0" + gt + encoded history id + nlt
                // + "0" + gt, and so on.
                record = record + dr + id + gt;
                ContentValues cV = getById(id, cntxt, dbh);
                ContactEntry ce = new ContactEntry(id, cV);

                // Each value becomes a string through + "" before encoding, so numbers are stored
                // as decimal text. The index mapping is 0 history id, 1 service id, 2 name, 3
                // amount, 4 cost, and parseAndInsert must use the same mapping.
                record = record + lt+ "0" + gt + BackupManager2.base64Encode(ce.getValues().getAsLong(cntxt.getString(R.string.tc_hrs_hist_id))+ "")
                        + nlt + "0" + gt;

                record = record + lt+ "1" + gt + BackupManager2.base64Encode(ce.getValues().getAsLong(cntxt.getString(R.string.tc_hrs_srvc_id))+ "")
                        + nlt + "1" + gt;

                record = record + lt+ "2" + gt + BackupManager2.base64Encode(ce.getValues().getAsString(cntxt.getString(R.string.tc_hrs_srvc_name))+ "")
                        + nlt + "2" + gt;

                record = record + lt+ "3" + gt + BackupManager2.base64Encode(ce.getValues().getAsInteger(cntxt.getString(R.string.tc_hrs_rsv_srvc_amount))+ "")
                        + nlt + "3" + gt;

                record = record + lt+ "4" + gt + BackupManager2.base64Encode(ce.getValues().getAsDouble(cntxt.getString(R.string.tc_hrs_rsv_srvc_cost))+ "")
                        + nlt + "4" + gt;

                record = record + ndr;

                // Inserting at k, the count so far, appends records in cursor order.
                recordList.add(k++, record);
                // Only the first record carries the header
                record = "";
            } while (cursor.moveToNext());
        }
        else
            recordList = null;
        if (cursor != null)
            cursor.close();
        return recordList;
    }

    /**
     * Selects all columns by tc_id and copies the five history fields using their column types. It
     * returns null when no row has that id, and only the first row is read if several match.
     */
    public static ContentValues getById(long id, Context cntxt, DatabaseHelper dbh) {
        ContentValues values = new ContentValues();
        SQLiteDatabase dbRw = dbh.getWritableDatabase();
        Cursor cursor = null;

        String tbl      = cntxt.getString(R.string.tbl_history_rsv_service);
        String[] colList  = new String[]{"*"};
        String select = cntxt.getString(R.string.tc_id)+ " = ?";
        String[] selectArgs = new String[]{id + ""};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        cursor = dbRw.query(tbl, colList, select, selectArgs, groupBy, having, orderBy, limit);

        if (cursor != null && cursor.moveToFirst()) {
            values.put(cntxt.getString(R.string.tc_hrs_hist_id),            cursor.getLong(cursor.getColumnIndex(cntxt.getString(R.string.tc_hrs_hist_id))));
            values.put(cntxt.getString(R.string.tc_hrs_srvc_id),            cursor.getLong(cursor.getColumnIndex(cntxt.getString(R.string.tc_hrs_srvc_id))));
            values.put(cntxt.getString(R.string.tc_hrs_srvc_name),          cursor.getString(cursor.getColumnIndex(cntxt.getString(R.string.tc_hrs_srvc_name))));
            values.put(cntxt.getString(R.string.tc_hrs_rsv_srvc_amount),    cursor.getInt(cursor.getColumnIndex(cntxt.getString(R.string.tc_hrs_rsv_srvc_amount))));
            values.put(cntxt.getString(R.string.tc_hrs_rsv_srvc_cost),      cursor.getDouble(cursor.getColumnIndex(cntxt.getString(R.string.tc_hrs_rsv_srvc_cost))));
        }
        else
            values = null;
        if (cursor != null)
            cursor.close();

        return values;
    }

    /**
     * insertOrThrow throws SQLException instead of returning -1, so the initial -1 is never
     * returned.
     */
    public static long insert(ContentValues values, Context cntxt, DatabaseHelper dbh) {
        long id = -1;
        String            tbl = cntxt.getString(R.string.tbl_history_rsv_service);
        SQLiteDatabase dbRw = dbh.getWritableDatabase();
        id = dbRw.insertOrThrow(tbl, null, values);
        return id;
    }

    /**
     * recId is stored as tc_id, so the restored row keeps its exported id. Each line is matched by
     * its lt + index + gt prefix. Its value is the text after the first '>', decoded from base64
     * and parsed into the column's type. Lines with any other prefix are skipped.
     */
    public static void parseAndInsert(Context cntxt, DatabaseHelper dbh, long recId, String recArray[]) {
        ContentValues values = new ContentValues();

        try {
            values.put(cntxt.getString(R.string.tc_id), recId);

            for (String ln: recArray) {
                if (ln.startsWith(cntxt.getString(R.string.lt)+ "0" + cntxt.getString(R.string.gt)))
                    values.put(cntxt.getString(R.string.tc_hrs_hist_id), new Long(BackupManager2.base64Decode(ln.substring(ln.indexOf(">")+1, ln.length()))));
                else if (ln.startsWith(cntxt.getString(R.string.lt)+ "1" + cntxt.getString(R.string.gt)))
                    values.put(cntxt.getString(R.string.tc_hrs_srvc_id), new Long(BackupManager2.base64Decode(ln.substring(ln.indexOf(">")+1, ln.length()))));
                else if (ln.startsWith(cntxt.getString(R.string.lt)+ "2" + cntxt.getString(R.string.gt)))
                    values.put(cntxt.getString(R.string.tc_hrs_srvc_name), BackupManager2.base64Decode(ln.substring(ln.indexOf(">")+1, ln.length())));
                else if (ln.startsWith(cntxt.getString(R.string.lt)+ "3" + cntxt.getString(R.string.gt)))
                    values.put(cntxt.getString(R.string.tc_hrs_rsv_srvc_amount), new Integer(BackupManager2.base64Decode(ln.substring(ln.indexOf(">")+1, ln.length()))));
                else if (ln.startsWith(cntxt.getString(R.string.lt)+ "4" + cntxt.getString(R.string.gt)))
                    values.put(cntxt.getString(R.string.tc_hrs_rsv_srvc_cost), new Double(BackupManager2.base64Decode(ln.substring(ln.indexOf(">")+1, ln.length()))));
                else
                    continue;
            }
        }
        catch (Exception ex) {
            // A failure on any line, such as a number that does not parse, discards the whole
            // record, so no partial row is inserted.
            values = null;

        }
        // insert is outside the try, so a database error from insertOrThrow reaches the caller.
        if(values != null)
            insert(values, cntxt, dbh);
    }
}
