// Stand-in for Google Mobile Ads' MobileAds (not available here): initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static boolean appMuted;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Synchronous here; Google's MobileAds calls back asynchronously.
        listener.onInitializationComplete(new InitializationStatus() { });
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
