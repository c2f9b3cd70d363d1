/*
 * Robolectric tests that follow a reminder from the database to what the user sees. An appointment
 * or to-do task is inserted, and ReminderScheduler.refreshAlarms sets an AlarmManager alarm for
 * ReminderReceiver2. fireAlarm then makes the stored reminder rows due and fires that alarm, after
 * which the receiver is expected to post a notification and start AlarmAudioService, or to start
 * the SMS app's service instead. Further tests cover removing the appointment's person, a reminder
 * whose appointment row is gone, the boot broadcast and the main screen clearing fired reminders.
 */
package gmin.app.reservations.hr2g.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.ReminderDb;
import app.backup.TodoTaskDb;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import reminder.ReminderScheduler;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiver2Test {

    private Application app;
    private DatabaseHelper db;
    private Activity activity;
    /**
     * Appointment start shared by the tests: now plus 40 minutes, so reminders set 15 or 30
     * minutes earlier still lie in the future and get scheduled.
     */
    private Calendar start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestDb.seed();
        activity = Robolectric.buildActivity(Activity.class).get();
        AppointmentDb.deleteAllAppointments(activity, db);
        start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 40);
        // Seconds and milliseconds are zeroed because the appointment stores only hour and minute;
        // start.getTimeInMillis then equals the stored start, so trigger times can be compared
        // exactly.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Start and end are the same minute, titled "Haircut" in group 1; persons is a comma-separated
     * list of contact ids as the callers build it, and refreshAlarms runs after the insert so the
     * alarm exists when this returns.
     */
    private long addAppointment(int reminderMode, int smsMode, String persons) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_rsv_year), start.get(Calendar.YEAR));
        cv.put(app.getString(R.string.tc_rsv_month), start.get(Calendar.MONTH));
        cv.put(app.getString(R.string.tc_rsv_day), start.get(Calendar.DAY_OF_MONTH));
        cv.put(app.getString(R.string.tc_rsv_hour), start.get(Calendar.HOUR_OF_DAY));
        cv.put(app.getString(R.string.tc_rsv_minute), start.get(Calendar.MINUTE));
        cv.put(app.getString(R.string.tc_rsv_end_hour), start.get(Calendar.HOUR_OF_DAY));
        cv.put(app.getString(R.string.tc_rsv_end_minute), start.get(Calendar.MINUTE));
        cv.put(app.getString(R.string.tc_rsv_title), "Haircut");
        cv.put(app.getString(R.string.tc_rsv_grp_id), 1);
        cv.put(app.getString(R.string.tc_reminder_mode), reminderMode);
        cv.put(app.getString(R.string.tc_sms_reminder_mode), smsMode);
        cv.put(app.getString(R.string.tc_rsv_persons_list), persons);
        long id = AppointmentDb.insertAppointment(cv, activity, db);
        new ReminderScheduler().refreshAlarms(app, db);
        return id;
    }

    private ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The clock reaches the reminders: every pending row becomes due, then the alarm goes off. */
    private void fireAlarm() {
        for (ContactEntry row : ReminderDb.listDue(app, db, 1)) {
            ContentValues due = new ContentValues();
            due.put(app.getString(R.string.tc_rmd_ts), System.currentTimeMillis() - 1000);
            ReminderDb.updateById(row.getId(), due, app, db);
        }
        // The alarm is fired only after the rows are backdated, so the receiver finds them due;
        // idling the main looper delivers the broadcast before the caller asserts.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reminderIsScheduledFiredAndSilenced() throws Exception {
        addAppointment(2, -1, "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Reminder mode 2 is expected to trigger 15 minutes before the start: with start at 10:40
        // the alarm is at 10:25.
        assertEquals(start.getTimeInMillis() - 15 * 60000L, alarm.triggerAtTime);
        assertEquals(ReminderReceiver2.class.getName(),
                Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        fireAlarm();
        // The receiver's notification title ends with the appointment title, and AlarmAudioService
        // is the next service started.
        Notification shown = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Haircut"));
        assertEquals(AlarmAudioService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Sending the deleteIntent does what dismissing the notification does; after the looper
        // runs, AlarmAudioService must show up as stopped.
        shown.deleteIntent.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmAudioService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void taskReminderIsScheduledAndFired() {
        ContentValues task = new ContentValues();
        task.put(app.getString(R.string.tc_todotask_title), "Order stock");
        task.put(app.getString(R.string.tc_todotask_due_ts), start.getTimeInMillis());
        // Task reminder mode 3 is expected to trigger 30 minutes before the due time, so a task
        // due at 10:40 gives an alarm at 10:10.
        task.put(app.getString(R.string.tc_todotask_reminder_mode), 3);
        TodoTaskDb.insertTodoTask(task, activity, db);
        new ReminderScheduler().refreshAlarms(app, db);
        assertEquals(start.getTimeInMillis() - 30 * 60000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireAlarm();
        Notification shown = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Order stock"));
    }

    private long addCustomer(String phone) {
        ContentValues cu = new ContentValues();
        cu.put(app.getString(R.string.tc_user_surname), "Smith");
        cu.put(app.getString(R.string.tc_user_name), "Anna");
        cu.put(app.getString(R.string.tc_user_tel_no), phone);
        return ContactHelper.insert(cu, activity, db);
    }

    @Test
    public void smsReminderGoesToTheSmsApp() {
        PackageInfo smsApp = new PackageInfo();
        // Installing a package under the name in libsms_pkg makes the SMS app present for the
        // receiver.
        smsApp.packageName = app.getString(R.string.libsms_pkg);
        Shadows.shadowOf(app.getPackageManager()).installPackage(smsApp);
        // The second customer has an empty phone number; only the first number is expected in the
        // "cn" list, so contacts without a number are left out.
        addAppointment(-1, 2, addCustomer("+100200300") + "," + addCustomer(""));

        fireAlarm();
        Intent sms = Shadows.shadowOf(app).getNextStartedService();
        // The SMS request is an explicit service intent to CsLibSmsSrvc in that package, with
        // action "RUN", numbers in "cn" and texts in "ts"; no notification is expected for an
        // SMS-only reminder.
        assertEquals(new ComponentName(smsApp.packageName, smsApp.packageName + ".CsLibSmsSrvc"), sms.getComponent());
        assertEquals("RUN", sms.getAction());
        ArrayList<String> numbers = sms.getStringArrayListExtra("cn");
        assertEquals(1, numbers.size());
        assertEquals("+100200300", numbers.get(0));
        assertTrue(sms.getStringArrayListExtra("ts").get(0).startsWith("Reminder: "));
        assertTrue(Shadows.shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void smsReminderWithoutTheSmsAppTellsTheUser() {
        // No SMS package is installed here, so nothing may be started and the user instead gets a
        // notification titled with text_msgTxProblem.
        addAppointment(-1, 2, "" + addCustomer("+100200300"));
        fireAlarm();
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        Notification shown = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.text_msgTxProblem), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void deletingTheAppointmentRemovesItsAlarm() {
        long customer = addCustomer("+100200300");
        addAppointment(2, -1, "" + customer);
        assertNotNull(alarms().peekNextScheduledAlarm());
        // The customer is the only person on this appointment; removing them from appointments is
        // expected to leave no scheduled alarm.
        AppointmentDb.removePersonFromAppointments(customer, activity, db);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void dueReminderOfAGoneAppointmentFiresNothing() {
        long id = addAppointment(2, -1, "");
        for (ContactEntry row : ReminderDb.listDue(app, db, 1)) {
            ContentValues due = new ContentValues();
            due.put(app.getString(R.string.tc_rmd_ts), System.currentTimeMillis() - 1000);
            ReminderDb.updateById(row.getId(), due, app, db);
        }
        // The appointment row is deleted with raw SQL, leaving its reminder rows behind and due;
        // the broadcast then goes straight to the receiver rather than through an alarm.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), "_id = ?", new String[]{"" + id});
        app.sendBroadcast(new Intent().setClassName(app, ReminderReceiver2.class.getName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // For the orphaned reminder nothing may be shown or started, and no new alarm may be
        // scheduled.
        assertTrue(Shadows.shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void bootSetsTheAlarmAgain() {
        addAppointment(2, -1, "");
        // reset clears the alarms set by addAppointment, so the one checked below can only come
        // from the boot broadcast.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClassName(app, ReminderReceiver2.class.getName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start.getTimeInMillis() - 15 * 60000L, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void openingTheMainScreenSilencesFiredReminders() {
        addAppointment(2, -1, "");
        fireAlarm();
        assertEquals(1, Shadows.shadowOf(notifications()).getAllNotifications().size());
        // Runs AsyncTask work inline, so what the main screen does in the background finishes
        // within setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        assertTrue(Shadows.shadowOf(notifications()).getAllNotifications().isEmpty());
        // Android 13 and later show the reminders only with this permission, which the screen asks.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the AlarmAudioService start left by fireAlarm off the started-services queue; the
        // stop checked next is read from a separate queue.
        Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
