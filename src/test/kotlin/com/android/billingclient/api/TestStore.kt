package com.android.billingclient.api

/** Test only: the billing stand-in's store lists just this subscription (one offer, one price). */
object TestStore {
    fun list(id: String, price: String, currency: String, period: String) {
        PlayStore.reset()
        PlayStore.products.add(ProductDetails(id, BillingClient.ProductType.SUBS, listOf(
            ProductDetails.SubscriptionOfferDetails("offer-$id", listOf(ProductDetails.PricingPhase(price, currency, period))))))
    }
}
