// Stand-in for Google Mobile Ads' banner AdView (no ad server here): an empty view that keeps the
// last request it was asked to load and reports it loaded at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        // Loaded at once here; Google's AdView loads asynchronously.
        if (adListener != null) adListener.onAdLoaded();
    }

    /** The request last given to loadAd, null before any. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
