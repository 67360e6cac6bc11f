// Stand-in for the Google Mobile Ads SDK (no such class there): Google Play services and the ad
// network are on no machine here. Shared by the stand-in ad classes: which unit ids get a plain
// placeholder ad, and the main-looper delivery of their callbacks.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class PlaceholderAds {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlaceholderAds() {}

    /** The ad network refuses a blank or malformed unit id (ca-app-pub-<digits>/<digits> or ~<digits>). */
    public static boolean fills(String unitId) {
        return unitId != null && unitId.matches("ca-app-pub-\\d+[/~]\\d+");
    }

    public static void post(Runnable r) { MAIN.post(r); }

    /** Load result, on the main looper: a placeholder ad, or LoadAdError code 1 (invalid request). */
    public static void load(String unitId, Runnable loaded, java.util.function.Consumer<LoadAdError> failed) {
        post(() -> { if (fills(unitId)) loaded.run(); else failed.accept(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST)); });
    }

    /** A full-screen placeholder is shown, then dismissed at once. */
    public static void show(java.util.function.Supplier<FullScreenContentCallback> callback) {
        post(() -> {
            FullScreenContentCallback cb = callback.get();
            if (cb != null) cb.onAdShowedFullScreenContent();
            post(() -> { FullScreenContentCallback c = callback.get(); if (c != null) c.onAdDismissedFullScreenContent(); });
        });
    }
}
