/*
 * Keeps a foreground notification up while web-calendar updates are pending, and watches
 * connectivity broadcasts through an anonymous NetworkStateReceiver subclass. Each broadcast first
 * gets the base receiver's handling, then the pending check runs again, and the service stops once
 * neither kind of update is left. onStartCommand enters the foreground before it checks for work
 * and registers the receiver at most once per instance. onDestroy unregisters it.
 */
package gmin.app.reservations.hr2g.free;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.backup.WebCalSyncHelper;

/**
 * Waits in the foreground for a network connection while web-calendar updates are pending; the
 * NetworkStateReceiver it registers starts them, and the service stops when none is left.
 */
public class ConnMonitorSrvc extends Service {

    private static final String CHANNEL_ID = "conn_monitor";

    private NetworkStateReceiver receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // leaves a single channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.text_webCal_waiting), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // This runs on every start, before the pending check, so even a start that finds nothing
        // to do briefly posts the notification.
        startForeground(1301, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_ico)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_webCal_waiting))
                .build());

        if (!hasPendingUpdates(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Repeated starts reuse the registered receiver instead of adding a second one.
        if (receiver == null) {
            receiver = new NetworkStateReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // The base handling runs before the recheck, so any update it completes is
                    // already gone when hasPendingUpdates is asked.
                    super.onReceive(context, broadcast);
                    if (!hasPendingUpdates(context)) {
                        stopSelf();
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The intent is never read, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    private static boolean hasPendingUpdates(Context context) {
        return WebCalSyncHelper.hasPendingCoUpdate(context) || WebCalSyncHelper.hasPendingGridUpdate(context);
    }

    @Override
    public void onDestroy() {
        // The receiver stays null when the first start found nothing pending. Unregistering a
        // receiver that was never registered would throw.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
