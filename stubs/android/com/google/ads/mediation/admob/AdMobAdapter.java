// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: Google Play services and the ad network are
// on no machine here; the class only names whose network extras (such as npa) an AdRequest carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
