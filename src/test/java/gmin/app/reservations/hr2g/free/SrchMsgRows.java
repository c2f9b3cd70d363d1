/*
 * Static helpers that insert customers and appointments straight into the seeded database's
 * tables. They build ContentValues keyed by column names from string resources and return the new
 * row ids. Every column name comes from the Robolectric application context.
 */
package gmin.app.reservations.hr2g.free;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

import app.backup.DatabaseHelper;
import app.backup.ServantIds;

/** Rows the search and messaging tests add to the seeded database. */
public final class SrchMsgRows {

    /**
     * Instances are never needed; every member is static.
     */
    private SrchMsgRows() {
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The _id of the seeded group with this name (e.g. "Group 12", which the seed data leaves empty). */
    public static long group(DatabaseHelper db, String name) {
        // A linear scan over the group id-to-name map that returns the first exact, case-sensitive
        // match; an unknown name throws with that name as the message.
        for (Map.Entry<Long, String> e : ServantIds.getServantNameMap(ctx(), db).entrySet())
            if (e.getValue().equals(name)) return e.getKey();
        throw new IllegalStateException(name);
    }

    public static long customer(DatabaseHelper db, String surname, String name, String tel, String email, long groupId) {
        ContentValues cv = new ContentValues();
        cv.put(ctx().getString(R.string.tc_user_surname), surname);
        cv.put(ctx().getString(R.string.tc_user_name), name);
        cv.put(ctx().getString(R.string.tc_user_tel_no), tel);
        cv.put(ctx().getString(R.string.tc_user_email), email);
        cv.put(ctx().getString(R.string.tc_user_group_id), groupId);
        // The phonebook id is always -1 and the note is always empty for rows made here.
        cv.put(ctx().getString(R.string.tc_user_phonebook_id), -1);
        cv.put(ctx().getString(R.string.tc_user_note), "");
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.getWritableDatabase().insert(ctx().getString(R.string.db_tbl_user), null, cv);
    }

    /** An appointment of one hour, daysAhead days from today. */
    public static long appointment(DatabaseHelper db, int daysAhead, int hour, String title, String note, long groupId, String persons) {
        Calendar day = Calendar.getInstance();
        // Adding days through Calendar rolls over month and year ends. For example, 3 days after
        // the 30th of a 31-day month gives the 2nd of the next month.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        ContentValues cv = new ContentValues();
        cv.put(ctx().getString(R.string.tc_rsv_year), day.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as 0.
        cv.put(ctx().getString(R.string.tc_rsv_month), day.get(Calendar.MONTH));
        cv.put(ctx().getString(R.string.tc_rsv_day), day.get(Calendar.DAY_OF_MONTH));
        cv.put(ctx().getString(R.string.tc_rsv_hour), hour);
        cv.put(ctx().getString(R.string.tc_rsv_minute), 0);
        // The end hour is simply hour + 1, so hour 23 stores 24 with no wrap into the next day.
        cv.put(ctx().getString(R.string.tc_rsv_end_hour), hour + 1);
        cv.put(ctx().getString(R.string.tc_rsv_end_minute), 0);
        cv.put(ctx().getString(R.string.tc_rsv_title), title);
        cv.put(ctx().getString(R.string.tc_rsv_note), note);
        cv.put(ctx().getString(R.string.tc_rsv_grp_id), groupId);
        cv.put(ctx().getString(R.string.tc_rsv_persons_list), persons);
        return db.getWritableDatabase().insert(ctx().getString(R.string.db_tbl_appointment), null, cv);
    }
}
