// Stand-in for the Google Play Billing Library's ProductDetailsResponseListener: the Play Store app
// is on no machine here.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
