/*
 * Answers two yes/no questions about the device by asking the package manager whether it has the
 * telephony and the telephony-messaging system features.
 */
package app.backup;

import android.content.Context;
import android.content.pm.PackageManager;

/** What the device can do for calls and messages. */
public class ConnectivityUtils {

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasSmsSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING);
    }
}
