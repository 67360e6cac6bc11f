// Stand-in for the Google Mobile Ads SDK's AdListener: Google Play services and the ad network are
// on no machine here; AdView calls these on the main looper.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
