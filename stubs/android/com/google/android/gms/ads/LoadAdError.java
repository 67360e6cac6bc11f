// Stand-in for the Google Mobile Ads SDK's LoadAdError: Google Play services and the ad network are
// on no machine here; the stand-in loads fail only with code 1 (invalid request).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public LoadAdError(int code) { super(code); }
}
