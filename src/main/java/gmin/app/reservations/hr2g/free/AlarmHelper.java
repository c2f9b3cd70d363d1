/*
 * Cancels only those active notifications of this app whose id falls in ReminderReceiver2's
 * reminder range, leaving every other notification shown.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

/**
 * Takes down the reminder notifications still shown, so opening the app silences fired alarms.
 */
public class AlarmHelper {

    public static void cancelAlarms(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // Subtracting the base maps reminder ids onto 0 up to range minus one; for example
            // base plus 3 gives 3, while any id below the base turns negative and is skipped.
            int id = shown.getId() - ReminderReceiver2.NOTIFICATION_ID_BASE;
            if (id >= 0 && id < ReminderReceiver2.NOTIFICATION_ID_RANGE) {
                manager.cancel(shown.getId());
            }
        }
    }
}
