/*
 * Reacts to connectivity broadcasts. When the intent is a connectivity change and the active
 * network is available, it asks WebCalSyncHelper whether each of two kinds of web calendar update
 * is pending, and starts SrvcWebCal for each one that is.
 */
package gmin.app.reservations.hr2g.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.backup.WebCalSyncHelper;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;

/**
 * Starts pending web calendar updates when network connectivity becomes available.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network there is nothing to check, so the
        // broadcast is ignored.
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return;
        }

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (activeNetwork.isAvailable()) {

                // start the pending web calendar updates
                new WebCalSyncHelper();
                // The two checks are independent, so one broadcast may start both updates.
                if (WebCalSyncHelper.hasPendingCoUpdate(context)) {
                    SrvcWebCal.startUpdate(context, "GDC");
                }
                if (WebCalSyncHelper.hasPendingGridUpdate(context)) {
                    SrvcWebCal.startUpdate(context, "GDG");
                }
            }
        }
    }

}
