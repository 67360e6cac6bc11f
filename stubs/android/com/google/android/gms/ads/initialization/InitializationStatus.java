// Stand-in for the Google Mobile Ads SDK's InitializationStatus: Google Play services and the ad
// network are on no machine here, so there are no adapter states to report.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
