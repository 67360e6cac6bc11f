// Stand-in for the Google Play Billing Library's BillingFlowParams: the Play Store app is on no
// machine here, and the stand-in store's sheet takes no payment, so the params carry nothing.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static final class ProductDetailsParams {
        private ProductDetailsParams() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private Builder() {}

            public Builder setProductDetails(ProductDetails productDetails) { return this; }

            public Builder setOfferToken(String offerToken) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }
}
