// Stand-in for the Google Mobile Ads SDK's RequestConfiguration: Google Play services and the ad
// network are on no machine here, so the settings are only kept.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";
    public static final String MAX_AD_CONTENT_RATING_PG = "PG";

    final List<String> testDeviceIds;
    final String maxAdContentRating;

    RequestConfiguration(List<String> testDeviceIds, String maxAdContentRating) {
        this.testDeviceIds = testDeviceIds;
        this.maxAdContentRating = maxAdContentRating;
    }

    public static final class Builder {
        private List<String> testDeviceIds = new ArrayList<>();
        private String rating;

        public Builder setTestDeviceIds(List<String> ids) { testDeviceIds = new ArrayList<>(ids); return this; }

        public Builder setMaxAdContentRating(String rating) { this.rating = rating; return this; }

        public RequestConfiguration build() { return new RequestConfiguration(testDeviceIds, rating); }
    }
}
