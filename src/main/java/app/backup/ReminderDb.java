/*
 * Maintains a reminder table in which each row has a parent id, a type, a scheduled time and a
 * last-fired time, compared here against System.currentTimeMillis. saveReminder replaces any
 * earlier row for the same parent and type. listDue selects rows that are due now or scheduled
 * later and whose last-fired time is below their scheduled time. updateById writes changes back by
 * row id, and deleteExpired prunes the table.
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
public class ReminderDb {
    /**
     * Deletes every row except those whose time has already passed and whose last-fired time is
     * below that time. With now = 5000, a row with ts 4000 and lastfired 0 is kept, a row with ts
     * 6000 is deleted, and a row with ts 4000 and lastfired 4500 is deleted.
     */
    public static void deleteExpired(Context context, DatabaseHelper dbh) {
        SQLiteDatabase    dbRw = dbh.getWritableDatabase();
        String table = context.getString(R.string.tbl_reminder);
        String where = "NOT( " + context.getString(R.string.tc_rmd_ts) + " < ? and "
                + "(" + context.getString(R.string.tc_rmd_lastfired_ts)
                + " < " + context.getString(R.string.tc_rmd_ts) + " ))";
        String []         whereArgs = new String[]{"" + System.currentTimeMillis()};

        dbRw.delete(table, where, whereArgs);
    }
    public static ArrayList<ContactEntry> listDue(Context context, DatabaseHelper dbh
            , int mode) {
        ArrayList<ContactEntry> reminderList = new ArrayList<ContactEntry>();

        Cursor cursor = null;
        SQLiteDatabase dbRw = dbh.getWritableDatabase();

        String tbl      = context.getString(R.string.tbl_reminder);
        String[] colList  = new String[]{"*"};
        String select = null;
        String[] selectArgs = null;
        String groupBy  = null;
        String having = null;
        String orderBy  = context.getString(R.string.tc_rmd_ts)+ " ASC";
        String limit = null;

        // Mode 0 takes rows with a positive time up to one second from now, and mode 1 takes rows
        // later than that same cutoff, so the two never overlap; both require lastfired < ts. With
        // now = 10000 the cutoff is 11000, so ts 10500 falls in mode 0 and ts 12000 in mode 1. Any
        // other mode leaves select null and returns every row.
        if(mode == 0) {
            select = context.getString(R.string.tc_rmd_ts)
                    + " > " + 0 + " and "
                    + context.getString(R.string.tc_rmd_ts)
                    + " <= ? and "
                    + context.getString(R.string.tc_rmd_lastfired_ts)
                    + " < " + context.getString(R.string.tc_rmd_ts);
            selectArgs = new String[]{"" + (1000L + System.currentTimeMillis())};
        }
        else if(mode == 1) {
            select = context.getString(R.string.tc_rmd_ts)
                    + " > ? and "
                    + context.getString(R.string.tc_rmd_lastfired_ts)
                    + " < " + context.getString(R.string.tc_rmd_ts);
            selectArgs = new String[]{"" + (1000L + System.currentTimeMillis())};
        }
        // Rows come back earliest scheduled time first. An empty result gives an empty list, never
        // null.
        cursor = dbRw.query(tbl, colList, select, selectArgs, groupBy, having, orderBy, limit);
        int k = 0;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long idLong = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.tc_rmd_parent_id),
                        cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_parent_id))));
                values.put(context.getString(R.string.tc_rmd_type),
                        cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rmd_type))));
                values.put(context.getString(R.string.tc_rmd_ts),
                        cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_ts))));
                values.put(context.getString(R.string.tc_rmd_lastfired_ts),
                        cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_lastfired_ts))));

                // The row id is kept apart from the values, which hold only the four reminder
                // columns.
                ContactEntry ce = new ContactEntry(idLong, values);
                reminderList.add(k++, ce);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return reminderList;
    }

    /**
     * Matches the literal _id column and returns true whatever number of rows was updated,
     * including zero.
     */
    public static boolean updateById(long id, ContentValues values, Context context, DatabaseHelper dbh) {
        SQLiteDatabase dbRw = dbh.getWritableDatabase();
        String            where = "_id = ?";
        String []         whereArgs =
                new String[]{id + ""};

        String tbl = context.getString(R.string.tbl_reminder);
        dbRw.update(tbl, values, where, whereArgs);
        return true;
    }
    public static long saveReminder(ContentValues values, Context cntxt, DatabaseHelper dbh) {

        long result;
        String            tbl = cntxt.getString(R.string.tbl_reminder);
        SQLiteDatabase dbRw = dbh.getWritableDatabase();

        // An older row for the same parent and type is deleted first only when both keys are
        // present, so saving replaces that pair's reminder. Without both keys, the row is simply
        // added.
        if(values.containsKey(cntxt.getString(R.string.tc_rmd_parent_id))
                && values.containsKey(cntxt.getString(R.string.tc_rmd_type))) {
            String where = cntxt.getString(R.string.tc_rmd_parent_id)+ " = ? and "
                    + cntxt.getString(R.string.tc_rmd_type) + " = ?";
            String[] whereArgs = new String[]{"" + values.getAsLong(cntxt.getString(R.string.tc_rmd_parent_id))
                    , "" + values.getAsInteger(cntxt.getString(R.string.tc_rmd_type))};
            //Remove previous reminder
            dbRw.delete(tbl, where, whereArgs);
        }
        // Returns the new row id. insertOrThrow raises SQLException on failure, after the delete
        // above has already run.
        result = dbRw.insertOrThrow(tbl, null, values);

        return result;
    }

    public static void doNothing(Context context, DatabaseHelper dbh) {}
}
