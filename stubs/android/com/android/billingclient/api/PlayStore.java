// Stand-in for the Google Play Billing Library (no such class there): the Play Store app is on no
// machine here. This is the stand-in store's state: its catalogue and the account's purchases.
// Package-private on purpose: main code cannot add a product or make anything paid; only test code
// placed in package com.android.billingclient.api (under src/test) can.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class PlayStore {
    /** Products the store lists (none unless a test adds one). */
    static final List<ProductDetails> products = new CopyOnWriteArrayList<>();
    /** Purchases the account owns (none unless a test adds one). */
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private PlayStore() {}

    static void reset() { products.clear(); purchases.clear(); }
}
