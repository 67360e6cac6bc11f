// Stand-in for the Google Mobile Ads SDK's AdError: Google Play services and the ad network are on
// no machine here, so this only carries the error code.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) { this.code = code; }

    public int getCode() { return code; }
}
