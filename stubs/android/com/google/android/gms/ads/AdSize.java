// Stand-in for the Google Mobile Ads SDK's AdSize: Google Play services and the ad network are on
// no machine here. The anchored adaptive banner is the given width and 15% of the screen height,
// kept between 50 and 90 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private final int width;
    private final int height;

    AdSize(int width, int height) { this.width = width; this.height = height; }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenDp = Math.round(dm.heightPixels / dm.density);
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(screenDp * 0.15f))));
    }

    /** Height in dp. */
    public int getHeight() { return height; }
}
