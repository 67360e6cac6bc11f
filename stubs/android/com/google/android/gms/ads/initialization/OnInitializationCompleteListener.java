// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener: Google Play services
// and the ad network are on no machine here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
