// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: Google Play services and the
// ad network are on no machine here; the placeholder full-screen ads call these on the main looper.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
