package app.backup;

import android.content.Context;

/** The licence of the paid features; one state with {@link AdPolicy#isLicensed(Context)}. */
public class LicenseChecker {

    public static boolean isLicensed(Context context) {
        return AdPolicy.isLicensed(context);
    }
}
