package app.backup;

import android.content.Context;

import billing.PlayBilling;

/**
 * What the free version may do, from the store's purchase answer: a purchase removes the ads and
 * unlocks the licensed features (duration clock past 5 minutes, WhatsApp actions).
 */
public class AdPolicy {

    /**
     * The store's purchase answer is the only source; the licensed, ad-free and ad-loading checks
     * all follow from it.
     */
    public static boolean isPurchased(Context context) {
        return PlayBilling.isPurchased(context);
    }

    public static boolean isLicensed(Context context) {
        return isPurchased(context);
    }

    public static boolean isAdFree(Context context) {
        return isPurchased(context);
    }

    public static boolean canLoadAds(Context context) {
        return !isAdFree(context);
    }
}
