package features;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Whether the app may log usage events to analytics: the manifest's meta-data
 * firebase_analytics_collection_enabled (Firebase's own switch); absent means on.
 */
public class FeatureGate {

    public static boolean isEnabled(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or a missing key counts as enabled; only an explicit false turns
            // logging off.
            return meta == null || meta.getBoolean("firebase_analytics_collection_enabled", true);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be looked up also counts as enabled.
            return true;
        }
    }
}
