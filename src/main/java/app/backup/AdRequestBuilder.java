package app.backup;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/** Builds the ad request; null when the app is ad-free, so no ad is loaded. */
public class AdRequestBuilder {

    /**
     * Returns null on an ad-free install, so callers must not load an ad when they get null.
     */
    public AdRequest buildRequest(Activity activity) {
        if (AdPolicy.isAdFree(activity)) return null;
        return new AdRequest.Builder().build();
    }

    public AdRequest build(Activity activity) {
        return buildRequest(activity);
    }
}
