package app.backup;

import android.content.Context;

import billing.PlayBilling;

import com.google.android.gms.ads.MobileAds;

/** One-time setup after the database is seeded: billing and ads. */
public class PostInstallTasks {

    /**
     * Only starts the store connection; the purchase state is read through AdPolicy.
     */
    public static void initBilling(Context context) {
        PlayBilling.connect(context);
    }

    public static void initAds(Context context) {
        // The initialisation status is not used.
        MobileAds.initialize(context, status -> { });
    }
}
