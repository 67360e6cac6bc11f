// Stand-in for the Google Play Billing Library's BillingClientStateListener: the Play Store app is
// on no machine here; the stand-in client always connects.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
