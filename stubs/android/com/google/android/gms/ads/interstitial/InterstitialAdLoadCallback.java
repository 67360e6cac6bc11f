// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: Google Play services and the
// ad network are on no machine here; InterstitialAd.load calls it on the main looper.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
