package features;

import android.content.Context;

/**
 * Whether the app may log usage events to analytics. This build asks for no consent, so it
 * logs nothing.
 */
public class FeatureGate {

    public static boolean isEnabled(Context context) {
        return false;
    }
}
