/*
 * Builds the reminder texts for an appointment's customers and hands them to the separate SMS app,
 * whose package name is in libsms_pkg, by starting its service. canSmsLib checks that the app is
 * installed. sendReminder relies on that check and posts a notification instead of sending when
 * the app is missing. showSmsLibRequiredDialog tells the user where to get the app. The message
 * template is filled once with the appointment's date, duration, location and signature, then for
 * each customer with the surname and name.
 */
package reminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.backup.AppConfig;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.NotificationHelper;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.GeoUtils;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;
import ui.DialogHelper;

/**
 * SMS go out through the SMS companion app (package libsms_pkg): this checks for it and hands it
 * the reminder texts of an appointment's customers.
 */
public class SmsReminderSender {

    public static boolean canSmsLib(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is not installed, which is
        // the only failure caught here.
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.libsms_pkg), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSmsLibRequiredDialog(Activity activity) {
        DialogHelper.showInfoDialog(activity, "!", activity.getString(R.string.text_SmsLibRequired),
                activity.getString(R.string.smsLib_url));
    }

    /**
     * Fills appCfg_msgRmdTemplate for each customer of the appointment who has a phone number and
     * starts the SMS app's service with them; without the SMS app a notification says the message
     * could not be sent.
     */
    public static void sendReminder(Context context, DatabaseHelper dbHelper, long appointmentId, int notificationId) {
        // Without the SMS app, the reminder is dropped after the notification; nothing here
        // retries it.
        if (!canSmsLib(context)) {
            NotificationHelper.showMessageNotification(context, context.getString(R.string.rmd_sms_channel_id),
                    context.getString(R.string.rmd_sms_channel_name), notificationId,
                    context.getString(R.string.text_SmsLibRequired), R.drawable.auto_sms_gray, false);
            return;
        }
        ContentValues appointment = AppointmentDb.getAppointment(appointmentId, context, dbHelper);
        if (appointment == null) {
            return;
        }
        // Replacements shared by every customer are made once here; the per-customer placeholders
        // stay in the text and are filled in the loop.
        String template = AppConfig.getConfigValue(context, context.getString(R.string.appCfg_msgRmdTemplate))
                .replace(context.getString(R.string.smsPattern_date), DateTimeUtils.formatDateTime(context, ReminderReceiver2.getStart(context, appointment)))
                .replace(context.getString(R.string.smsPattern_duration), DateTimeUtils.formatDuration(context,
                        DateTimeUtils.minutesBetween(
                                appointment.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                                appointment.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                                appointment.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                                appointment.getAsInteger(context.getString(R.string.tc_rsv_end_minute)))))
                .replace(context.getString(R.string.smsPattern_gpsLocation), GeoUtils.formatLocation(
                        appointment.getAsDouble(context.getString(R.string.tc_rsv_loc_lat)),
                        appointment.getAsDouble(context.getString(R.string.tc_rsv_loc_lng))))
                .replace(context.getString(R.string.smsPattern_signature),
                        AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> texts = new ArrayList<String>();
        // Each customer with a record and a non-blank phone number adds one entry to each of the
        // three lists, so index i in names, numbers and texts refers to the same person.
        for (long personId : AppointmentDb.parsePersonIds(
                appointment.getAsString(context.getString(R.string.tc_rsv_persons_list)))) {
            ContentValues person = ContactHelper.loadValues(personId, context, dbHelper);
            if (person == null) {
                continue;
            }
            String number = person.getAsString(context.getString(R.string.tc_user_tel_no));
            if (number == null || number.trim().isEmpty()) {
                continue;
            }
            // A missing surname or name becomes empty, and trim removes the leftover space: a
            // surname alone gives just the surname.
            String surname = person.getAsString(context.getString(R.string.tc_user_surname)) != null
                    ? person.getAsString(context.getString(R.string.tc_user_surname)) : "";
            String name = person.getAsString(context.getString(R.string.tc_user_name)) != null
                    ? person.getAsString(context.getString(R.string.tc_user_name)) : "";
            numbers.add(number);
            names.add((surname + " " + name).trim());
            texts.add(template.replace(context.getString(R.string.smsPattern_fname), surname)
                    .replace(context.getString(R.string.smsPattern_name), name));
        }
        // With no reachable customer, the service is not started at all.
        if (numbers.isEmpty()) {
            return;
        }
        Intent smsIntent = new Intent();
        // An explicit component in the SMS package, because the service belongs to another app.
        smsIntent.setClassName(context.getString(R.string.libsms_pkg),
                context.getString(R.string.libsms_pkg) + ".CsLibSmsSrvc");
        smsIntent.putExtra("an", context.getString(R.string.app_name));
        smsIntent.putExtra("cn", numbers);
        smsIntent.putExtra("tn", names);
        smsIntent.putExtra("ts", texts);
        smsIntent.setAction("RUN");
        // From API 26 an app in the background must use startForegroundService, and the started
        // service must then call startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.startForegroundService(context, smsIntent);
        } else {
            context.startService(smsIntent);
        }
    }
}
