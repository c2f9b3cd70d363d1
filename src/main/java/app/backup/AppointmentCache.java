/*
 * Reads, prunes and updates rows of the appointment table through a DatabaseHelper, with every
 * table and column name taken from string resources. queryHourRangeOverDays steps day by day and
 * merges the per-day results of queryHourRange into the earliest start hour and the latest end
 * hour, rounded up. deleteExpiredCache removes old rows by comparing a date built from the year,
 * month and day columns with today inside SQLite. updateAppointmentState rewrites the state, date
 * and time of one row while keeping its duration, then refreshes reminder alarms and records an
 * update time.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import reminder.ReminderScheduler;

@SuppressLint("Range")
public class AppointmentCache {

    /**
     * Returns {minHour, maxHour} over one day's rows whose state differs from
     * APPOINTMENT_STATE_IN_CACHE, or {-1,-1} when the day has none. The month is matched as
     * stored, and the caller passes the 0-based Calendar month.
     */
    private static int[] queryHourRange(Context context, DatabaseHelper dbHelper, int year, int month, int day, int inDays) {

        long betweenDatesTime = System.currentTimeMillis();
        int[] ret = new int[]{-1,-1};

        String[] projection = new String[]{
                context.getString(R.string.tc_rsv_hour),
                context.getString(R.string.tc_rsv_minute),
                context.getString(R.string.tc_rsv_end_hour),
                context.getString(R.string.tc_rsv_end_minute)
        };
        String sortOrder = null;
        String where = context.getString(R.string.tc_rsv_state) + " <> ?" +
                " AND " + context.getString(R.string.tc_rsv_year) + " = ?" +
                " AND " + context.getString(R.string.tc_rsv_month) + " = ?" +
                " AND " + context.getString(R.string.tc_rsv_day) + " = ?";
        String[] whereAregs = new String[]{
                "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "" + year,
                "" + month,
                "" + day
        };
        String groupBy = null;
        String having = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(context.getResources().getString(R.string.db_tbl_appointment),
                projection, where, whereAregs, groupBy, having, sortOrder, null);

        if (cursor != null && cursor.moveToFirst()) {

            do {
                ContentValues values = new ContentValues();
                values.put(context.getString(R.string.tc_rsv_hour),cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rsv_hour))));
                values.put(context.getString(R.string.tc_rsv_minute),cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rsv_minute))));
                // Duration in minutes comes from the stored start and end columns and is kept in
                // values, so the end below is rebuilt as start plus duration.
                values.put(context.getString(R.string.tc_rsv_duration),DateTimeUtils.minutesBetween(
                        values.getAsInteger(context.getString(R.string.tc_rsv_hour)),values.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                        cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rsv_end_hour))),
                        cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rsv_end_minute)))));

                int apptHour = values.getAsInteger(context.getString(R.string.tc_rsv_hour));
                // The end hour is rounded up to a whole hour: a 9:45 start with 90 minutes gives
                // minutesToEnd 135 and apptEndHour 9 + 2 = 11, and the 15 leftover minutes raise
                // it to 12.
                int minutesToEnd = values.getAsInteger(context.getString(R.string.tc_rsv_minute))
                        + values.getAsInteger(context.getString(R.string.tc_rsv_duration));
                int apptEndHour = minutesToEnd / 60 + apptHour;
                int apptEndMinute = minutesToEnd % 60;
                if (apptEndMinute > 0) apptEndHour++;

                // -1 means no value yet, so the first row sets both bounds.
                if (ret[0] == -1 || apptHour < ret[0]) ret[0] = apptHour;
                if (ret[1] == -1 || apptEndHour > ret[1]) ret[1] = apptEndHour;
            } while (cursor.moveToNext());
            cursor.close();
        }
        return ret;

    }

    // return: int[0] = min; int[1] = max (hr)
    public static int[] queryHourRangeOverDays(Context context, DatabaseHelper dbHelper, int year, int month, int day, int inDays) {

        // Both bounds stay -1 when no day in the run has a matching row.
        int[] ret = new int[]{-1,-1};
        long betweenDatesTime = System.currentTimeMillis();

        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.YEAR, year);
        dateTime.set(Calendar.MONTH, month);
        dateTime.set(Calendar.DAY_OF_MONTH, day);
        dateTime.set(Calendar.HOUR_OF_DAY, 1);

        // Each pass queries the day held in dateTime and then adds one day. Calendar rolls over
        // month and year ends, so a run that starts on a month's last day continues into the next
        // month.
        for(int i=0; i<inDays; i++) {

            int[] range = queryHourRange(context, dbHelper, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
                    dateTime.get(Calendar.DAY_OF_MONTH),inDays);
            // The first day's minimum is taken even if it is -1; after that it is replaced only by
            // a smaller real hour.
            if (ret[0] == -1) {
                ret[0] = range[0];
            } else
            if (range[0] != -1 && range[0] < ret[0]) ret[0] = range[0];

            // The maximum is taken from this day while no minimum is known, or when this day has
            // rows that end later than the current maximum.
            if (ret[0] == -1 || range[0] != -1 && range[1] > ret[1]) ret[1] = range[1];

            dateTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ret;
    }

    public static boolean saveAppointment(Context context, DatabaseHelper dbHelper, int apptYear, int apptMonth, int apptDay, int apptHour,
                                          int apptMinute, int apptDuration, long timeSlot, long createTime,
                                          ContentValues serviceValues) {

        return false;
    }

    /**
     * Deletes rows whose state differs from APPOINTMENT_STATE_IN_CACHE and whose date is
     * validityDays or more days before today. A validityDays of zero or less deletes nothing.
     */
    public static void deleteExpiredCache(Context context, DatabaseHelper dbHelper, int validityDays) {
        if (validityDays <=0) return;

        Resources res = context.getResources();
        Calendar dateTime = Calendar.getInstance();

        String table = context.getResources().getString(R.string.db_tbl_appointment);
        // The date is built as YYYY-MM-DD text for SQLite. The stored month is 0-based, so 1 is
        // added, and month and day are padded by keeping the last two characters of '0' plus the
        // number: month 0 becomes '01' and day 5 becomes '05'. SQLite evaluates DATE('now') in
        // UTC.
        String where =
                res.getString(R.string.tc_rsv_state) + " <> ? " +
                " AND (" +
                            " strftime('%Y-%m-%d'" +
                                ", " + res.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_day) + "), -2)" +
                                ",  '-0 day' ) " +
                                "<= " +
                                " DATE('now', '-" + validityDays + " day') " +
                        " )" ;
        String[] whereArgs = new String[]{
                "" + res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(table, where, whereArgs);
        // Unlike the other methods here, this one closes dbHelper after its delete.
        dbHelper.close();

    }

    /**
     * Returns false only when no row has apptId; otherwise it writes the update and returns true.
     * newState is unboxed in the comparison below, so it must not be null. An out-of-range
     * argument (year <= 0, month < 0, day <= 0, hour outside 0-24, minute outside 0-59) leaves its
     * column unchanged.
     */
    public static boolean updateAppointmentState(Context context, DatabaseHelper dbHelper, long apptId, Integer newState,
                                                 int year, int month, int day, int hour, int minute) {
        String table = context.getResources().getString(R.string.db_tbl_appointment);
        String where = "_id = ?";
        String[] whereArgs = {
                "" + apptId
        };
        ContentValues values = new ContentValues();
        ContentValues currentAppt = AppointmentDb.getAppointment(apptId,context,dbHelper);
        if (currentAppt == null) return false;

        // For any state other than the cache state, the end time is recomputed so the old duration
        // is kept. A 10:00-11:30 row moved to hour 14 with minute -1 keeps minute 0 and ends at
        // 15:30. The end is built on the row's stored date, not on the year, month and day
        // arguments.
        if (newState != context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {

            int duration = DateTimeUtils.minutesBetween(
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_end_minute))
            );
            Calendar newEndTime = Calendar.getInstance();
            newEndTime.set(Calendar.SECOND, 0);
            newEndTime.set(
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    currentAppt.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    hour >= 0 && hour < 25 ? hour : currentAppt.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    minute >= 0 && minute < 60 ? minute : currentAppt.getAsInteger(context.getString(R.string.tc_rsv_minute))
            );
            // Calendar rolls past midnight here and only the hour and minute are stored, so 23:30
            // plus 60 minutes gives 0:30.
            newEndTime.add(Calendar.MINUTE, duration);

            values.put(context.getString(R.string.tc_rsv_end_hour), newEndTime.get(Calendar.HOUR_OF_DAY));
            values.put(context.getString(R.string.tc_rsv_end_minute), newEndTime.get(Calendar.MINUTE));

        }

        values.put(context.getResources().getString(R.string.tc_rsv_state), newState);

        if (year > 0) values.put(context.getResources().getString(R.string.tc_rsv_year), year);
        if (month >= 0) values.put(context.getResources().getString(R.string.tc_rsv_month), month);
        if (day > 0) values.put(context.getResources().getString(R.string.tc_rsv_day), day);
        if (hour >= 0 && hour < 25) values.put(context.getResources().getString(R.string.tc_rsv_hour), hour);
        if (minute >= 0 && minute < 60) values.put(context.getResources().getString(R.string.tc_rsv_minute), minute);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.update(table,values,where,whereArgs);
        // Alarms and the last-update time are refreshed after the write, so they see the new
        // values.
        new ReminderScheduler().refreshAlarms(context,dbHelper);
        new WebCalSyncHelper().saveLastUpdate(context,System.currentTimeMillis(),2);
        return true;
    }

}
