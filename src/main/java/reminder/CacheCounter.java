package reminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/**
 * Counts the changes made to each day's appointments, kept in the package preferences "ccnt"
 * under "year-month-day" (month 0-based). Op 1 marks an appointment placed on the day, op 2 one
 * taken away; each is counted under its own key, "a" or "r".
 */
public class CacheCounter {

    public static final String PREFS = "ccnt";

    /** Counts the op for the day the appointment stands on now. */
    public static void update(long appointmentId, int op, Activity activity, DatabaseHelper dbHelper) {
        ContentValues cv = AppointmentDb.getAppointment(appointmentId, activity, dbHelper);
        // Nothing is counted when the appointment is gone or has no year.
        if (cv == null || !cv.containsKey(activity.getString(R.string.tc_rsv_year))) {
            return;
        }
        updateCount(cv.getAsInteger(activity.getString(R.string.tc_rsv_year)),
                cv.getAsInteger(activity.getString(R.string.tc_rsv_month)),
                cv.getAsInteger(activity.getString(R.string.tc_rsv_day)), op, activity, dbHelper);
    }

    public static void updateCount(int year, int month, int day, int op, Context context, DatabaseHelper dbHelper) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        // Any op other than 1 counts under "r". Op 1 on day 5 of month index 0 in year Y gives the
        // key "aY-0-5".
        String key = (op == 1 ? "a" : "r") + year + "-" + month + "-" + day;
        // apply writes to disk in the background; later reads see the new count at once.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
