/*
 * Refreshes the stored reminders from appointments and tasks and arms a single alarm.
 * refreshAlarms saves all rows, cancels the existing alarm and sets a new one at the time of the
 * first row listDue returns. getAlarmIntent builds the same PendingIntent on every call, so cancel
 * matches the alarm set earlier.
 */
package reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.ReminderDb;
import app.backup.TodoTaskDb;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/**
 * Rebuilds the reminder table from the appointments and tasks, then keeps one alarm set for the
 * earliest reminder still to come.
 */
public class ReminderScheduler {

    /** The receiver that the alarm wakes. */
    public static final String RECEIVER_CLASS = "gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2";

    public void refreshAlarms(Context context, DatabaseHelper dbHelper) {
        // Leaves only reminders that are due and not fired yet; the sources give the future ones.
        ReminderDb.deleteExpired(context, dbHelper);
        ArrayList<ContentValues> rows = AppointmentDb.getReminders(context, dbHelper);
        rows.addAll(TodoTaskDb.loadReminders(context, dbHelper));
        for (ContentValues row : rows) {
            ReminderDb.saveReminder(row, context, dbHelper);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context);
        // Cancelling first keeps at most one alarm set; when nothing is due, none remains.
        alarmManager.cancel(alarmIntent);

        ArrayList<ContactEntry> due = ReminderDb.listDue(context, dbHelper, 0);
        if (due.isEmpty()) {
            // If the first list is empty, the second one is tried before giving up.
            due = ReminderDb.listDue(context, dbHelper, 1);
        }
        if (due.isEmpty()) {
            return;
        }
        long when = due.get(0).getValues().getAsLong(context.getString(R.string.tc_rmd_ts));
        // From API 31, exact alarms need the user's permission; without it an inexact alarm is set
        // instead of the exact call, which would throw.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        }
    }

    public static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent().setClassName(context, RECEIVER_CLASS);
        // From API 31 the mutability flag must be declared; UPDATE_CURRENT replaces the extras of
        // an existing matching intent.
        return PendingIntent.getBroadcast(context, 7301, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
