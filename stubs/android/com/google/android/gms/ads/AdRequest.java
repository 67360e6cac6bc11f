// Stand-in for the Google Mobile Ads SDK's AdRequest: Google Play services and the ad network are
// on no machine here, so a request only keeps its network extras.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Map<Class<?>, Bundle> networkExtras) { this.networkExtras = networkExtras; }

    public static final class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) { extras.put(adapter, networkExtras); return this; }

        public AdRequest build() { return new AdRequest(new HashMap<>(extras)); }
    }
}
