package app.backup;

import android.content.Context;

/** One-time setup after the database is seeded: billing and ads. */
public class PostInstallTasks {

    public static void initBilling(Context context) {
    }

    public static void initAds(Context context) {
    }
}
