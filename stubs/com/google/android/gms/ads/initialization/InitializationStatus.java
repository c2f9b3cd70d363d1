// Stand-in for Google Mobile Ads' InitializationStatus (not available here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
