// Stand-in for the Google Mobile Ads SDK's AdView: Google Play services and the ad network are on
// no machine here. A plain View that draws a placeholder box at the ad size's height; loadAd
// reports to the listener on the main looper: loaded for a well-formed unit id, else LoadAdError 1.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class AdView extends View {
    private final Paint box = new Paint();
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        box.setStyle(Paint.Style.STROKE);
        box.setColor(Color.GRAY);
        box.setStrokeWidth(2f);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; requestLayout(); }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        String unit = adUnitId;
        PlaceholderAds.load(unit,
            () -> { AdListener l = adListener; if (!destroyed && l != null) { l.onAdLoaded(); invalidate(); } },
            error -> { AdListener l = adListener; if (!destroyed && l != null) l.onAdFailedToLoad(error); });
    }

    public void destroy() { destroyed = true; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int dp = adSize == null ? 0 : adSize.getHeight();
        int px = Math.round(dp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(px, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(1f, 1f, getWidth() - 1f, getHeight() - 1f, box);
    }
}
