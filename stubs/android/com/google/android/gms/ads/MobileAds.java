// Stand-in for the Google Mobile Ads SDK's MobileAds: Google Play services and the ad network are
// on no machine here; initialize keeps nothing to start and reports completion on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {}

    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        PlaceholderAds.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
