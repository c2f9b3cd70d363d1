/*
 * onReceive branches on the action. "BE" only stops the sound, and boot or package replacement
 * skip firing. Any other action runs fireDueReminders, and every non-"BE" path then asks
 * ReminderScheduler to refresh the alarms. fireDueReminders walks the rows ReminderDb.listDue
 * returns and builds notification text for types 0 and 3. It hands type 1 to SmsReminderSender and
 * stamps each row's last-fired time. It starts the sound once when at least one notification was
 * shown.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.NotificationHelper;
import app.backup.ReminderDb;
import app.backup.TodoTaskDb;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import reminder.ReminderScheduler;
import reminder.SmsReminderSender;

/**
 * The alarm target: fires every reminder that is due (type 0 appointment and type 3 task as a
 * notification with the alarm sound, type 1 as an SMS through the SMS companion app), marks them
 * fired and sets the alarm for the next one. Action "BE" (a reminder notification dismissed)
 * stops the sound; after a boot only the alarm is set again.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

    /** Reminder notifications get this id plus their reminder row id. */
    public static final int NOTIFICATION_ID_BASE = 1100000;
    /**
     * Ids wrap at this range: reminder rows 5 and 100005 both map to 1100005.
     */
    public static final int NOTIFICATION_ID_RANGE = 100000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("BE".equals(intent.getAction())) {
            AlarmAudioService.stopAlarmSound(context);
            return;
        }
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            fireDueReminders(context, dbHelper);
        }
        // The scheduler runs after the last-fired stamps of this batch are written.
        new ReminderScheduler().refreshAlarms(context, dbHelper);
    }

    private void fireDueReminders(Context context, DatabaseHelper dbHelper) {
        boolean playSound = false;
        for (ContactEntry reminder : ReminderDb.listDue(context, dbHelper, 0)) {
            int type = reminder.getValues().getAsInteger(context.getString(R.string.tc_rmd_type));
            long parentId = reminder.getValues().getAsLong(context.getString(R.string.tc_rmd_parent_id));
            // Example: row 5 gives 1100005.
            int notificationId = NOTIFICATION_ID_BASE + (int) (reminder.getId() % NOTIFICATION_ID_RANGE);
            // text stays null for type 1, for unknown types and when the parent row is gone, so
            // none of these shows a notification or sets off the sound.
            String text = null;
            if (type == 0) {
                text = getAppointmentText(context, dbHelper, parentId);
            } else if (type == 3) {
                text = getTaskText(context, dbHelper, parentId);
            } else if (type == 1) {
                // The SMS path gets an id one range higher, so row 5 passes 1200005, outside the
                // reminder notification range.
                SmsReminderSender.sendReminder(context, dbHelper, parentId, notificationId + NOTIFICATION_ID_RANGE);
            }
            if (text != null) {
                NotificationHelper.showReminderNotification(context,
                        context.getString(R.string.rmd_channel_id), context.getString(R.string.rmd_channel_name),
                        notificationId, text, R.drawable.bell);
                // The sound is only flagged here, so the service starts once per batch.
                playSound = true;
            }
            // Every due row is stamped, including rows with a missing parent or an unknown type.
            ContentValues fired = new ContentValues();
            fired.put(context.getString(R.string.tc_rmd_lastfired_ts), System.currentTimeMillis());
            ReminderDb.updateById(reminder.getId(), fired, context, dbHelper);
        }
        if (playSound) {
            AlarmAudioService.startAlarmSound(context);
        }
    }

    /** "date time  title", or the customers' names when the title is empty; null if the row is gone. */
    private static String getAppointmentText(Context context, DatabaseHelper dbHelper, long appointmentId) {
        ContentValues cv = AppointmentDb.getAppointment(appointmentId, context, dbHelper);
        if (cv == null) {
            return null;
        }
        String label = cv.getAsString(context.getString(R.string.tc_rsv_title));
        if (label == null || label.trim().isEmpty()) {
            // The name list comes back one name per line; joining with commas makes it fit on one
            // line.
            label = ContactHelper.getDisplayNames(context, dbHelper,
                    cv.getAsString(context.getString(R.string.tc_rsv_persons_list))).replace("\n", ", ");
        }
        return DateTimeUtils.formatDateTime(context, getStart(context, cv)) + "  " + label;
    }

    /** The start of an appointment row as a Calendar. */
    public static Calendar getStart(Context context, ContentValues appointment) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set takes a zero-based month, so the stored month goes in as is. Seconds and
        // milliseconds keep the values of the current time.
        cal.set(appointment.getAsInteger(context.getString(R.string.tc_rsv_year)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_month)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_day)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                appointment.getAsInteger(context.getString(R.string.tc_rsv_minute)));
        return cal;
    }

    private static String getTaskText(Context context, DatabaseHelper dbHelper, long taskId) {
        ContentValues cv = TodoTaskDb.loadTodoTaskValues(taskId, context, dbHelper);
        if (cv == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // The due value is an epoch time in milliseconds.
        cal.setTimeInMillis(cv.getAsLong(context.getString(R.string.tc_todotask_due_ts)));
        return context.getString(R.string.text_Task) + ": " + DateTimeUtils.formatDateTime(context, cal)
                + "  " + cv.getAsString(context.getString(R.string.tc_todotask_title));
    }
}
