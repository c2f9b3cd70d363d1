package ui;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/** Ad settings applied before the first ad request: ads play muted in this app. */
public class ActivitySetup {

    public static void apply(Activity activity) {
        // This applies app-wide, to every later ad, whichever activity calls it.
        MobileAds.setAppMuted(true);
    }
}
