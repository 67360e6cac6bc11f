// Stand-in for the Google Play Billing Library's PurchasesResponseListener: the Play Store app is on
// no machine here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
