/*
 * Wraps a Play Billing client for subscriptions and reports every outcome as a JSON event through
 * the emit callback instead of returning values. The public calls price, buy and restore first go
 * through connected, so that the client is ready before they act, and price and buy look up the
 * product through details. The class is the client's purchase listener, so buy only starts the
 * flow, and its result arrives later in onPurchasesUpdated. Successful purchases and restores are
 * both emitted through report, and end closes the connection.
 */
package com.fenrezo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject

// Google Play Billing for subscriptions; results are reported as JSON events through emit.
class Billing(private val activity: Activity, private val emit: (JSONObject) -> Unit) :
    PurchasesUpdatedListener {

    /**
     * Registering this class as the listener routes launchBillingFlow results to
     * onPurchasesUpdated, and pending purchases are enabled for one-time products.
     */
    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    private fun connected(onReady: () -> Unit) {
        // If the client is not ready, the action runs only after setup succeeds; a failed setup
        // emits an "unavailable" error with the response code, and the requested action is
        // dropped.
        if (client.isReady) return onReady()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) onReady()
                else emit(JSONObject().put("type", "error").put("reason", "unavailable").put("code", r.responseCode))
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Queries one subscription product and passes the first returned details to then, or null when
     * the response is not OK or the list is empty.
     */
    private fun details(productId: String, then: (ProductDetails?) -> Unit) {
        connected {
            val q = QueryProductDetailsParams.newBuilder().setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )).build()
            client.queryProductDetailsAsync(q) { r, res ->
                val d = if (r.responseCode == BillingClient.BillingResponseCode.OK)
                    res.productDetailsList.firstOrNull() else null
                then(d)
            }
        }
    }

    fun price(productId: String) {
        // Uses the last pricing phase of the first offer, which for an offer with phases [free
        // trial P1W, 4.99 P1M] emits price 4.99 with period P1M.
        details(productId) { d ->
            val ph = d?.subscriptionOfferDetails?.firstOrNull()
                ?.pricingPhases?.pricingPhaseList?.lastOrNull()
            if (ph == null) emit(JSONObject().put("type", "price").put("ok", false))
            else emit(JSONObject().put("type", "price").put("ok", true)
                .put("price", ph.formattedPrice).put("currency", ph.priceCurrencyCode)
                .put("period", ph.billingPeriod))
        }
    }

    fun buy(productId: String, accountId: String) {
        details(productId) { d ->
            val offer = d?.subscriptionOfferDetails?.firstOrNull()
            // A missing product or a product without offers emits product_not_found, and no
            // billing flow is started.
            if (d == null || offer == null) {
                emit(JSONObject().put("type", "error").put("reason", "product_not_found"))
                return@details
            }
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d).setOfferToken(offer.offerToken).build()
            ))
            // The account id is attached only when it is not blank.
            if (accountId.isNotBlank()) params.setObfuscatedAccountId(accountId)
            val built = params.build()
            // The flow is launched on the UI thread, and its outcome is delivered to
            // onPurchasesUpdated rather than here.
            activity.runOnUiThread { client.launchBillingFlow(activity, built) }
        }
    }

    fun restore() {
        connected {
            val q = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
            // Each owned subscription produces its own restore event, while a non-OK response and
            // an empty list both produce a single ok:false event.
            client.queryPurchasesAsync(q) { r, purchases ->
                if (r.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()) {
                    for (p in purchases) report(p, "restore")
                } else {
                    emit(JSONObject().put("type", "restore").put("ok", false))
                }
            }
        }
    }

    fun manage(productId: String) {
        // Deep link to Play's subscription manager for this product.
        val uri = Uri.parse(
            "https://play.google.com/store/account/subscriptions?sku=$productId&package=${activity.packageName}"
        )
        // runCatching swallows a failed launch, for example when no app handles the link, so
        // nothing is emitted in that case.
        activity.runOnUiThread { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } }
    }

    override fun onPurchasesUpdated(r: BillingResult, purchases: List<Purchase>?) {
        // With OK and a null list nothing is emitted, and ITEM_ALREADY_OWNED calls restore so the
        // owned subscription is reported as restore events.
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK ->
                purchases?.forEach { report(it, "purchase") }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                emit(JSONObject().put("type", "purchase").put("ok", false).put("reason", "canceled"))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else ->
                emit(JSONObject().put("type", "purchase").put("ok", false)
                    .put("reason", "failed").put("code", r.responseCode))
        }
    }

    /**
     * pending is true only for PENDING purchases, and productId falls back to an empty string when
     * the purchase lists no products.
     */
    private fun report(p: Purchase, type: String) {
        emit(JSONObject().put("type", type).put("ok", true)
            .put("pending", p.purchaseState == Purchase.PurchaseState.PENDING)
            .put("productId", p.products.firstOrNull() ?: "")
            .put("purchaseToken", p.purchaseToken))
    }

    /**
     * The connection is ended only when the client is ready.
     */
    fun end() { if (client.isReady) client.endConnection() }
}
