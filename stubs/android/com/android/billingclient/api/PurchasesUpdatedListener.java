// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener: the Play Store app is on
// no machine here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
