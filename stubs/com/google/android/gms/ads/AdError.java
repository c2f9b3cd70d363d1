// Stand-in for Google Mobile Ads' AdError (not available here).
package com.google.android.gms.ads;

public class AdError {
    /**
     * Arguments are dropped here; Google's AdError keeps them.
     */
    public AdError(int code, String message, String domain) {
    }
}
