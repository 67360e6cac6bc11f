// Stand-in for the Google Play Billing Library's BillingResult: the Play Store app is on no machine
// here, so a result is only its response code.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
