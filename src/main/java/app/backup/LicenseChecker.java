package app.backup;

import android.content.Context;

import licensing.LicenseServer;

/** Asks the licence server whether this install may use the licensed features. */
public class LicenseChecker {

    public static boolean isLicensed(Context context) {
        // Asks by package name. This check does not depend on the store purchase that AdPolicy
        // uses.
        return LicenseServer.isLicensed(context.getPackageName());
    }
}
