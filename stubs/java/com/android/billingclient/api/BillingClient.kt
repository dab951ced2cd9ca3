// Stands in for Google Play Billing's BillingClient (com.android.billingclient.api).
// Plain stand-in: connects at once, lists the products asked for and answers unpaid unless a
// test set a purchase through BillingStandIn. No Play Store is involved.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(
    private val purchasesUpdatedListener: PurchasesUpdatedListener?
) {

    @Volatile
    var isReady: Boolean = false
        private set

    /** Connects at once and reports OK to the listener on the calling thread. */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers OK at once. The outcome reaches the PurchasesUpdatedListener later on the main
     * looper: OK with the purchase if a test set one for the product, USER_CANCELED otherwise.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) {
            return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing stand-in is not connected")
        }
        val productIds = params.productDetailsParamsList.map { it.productDetails.productId }
        val owned = productIds.mapNotNull { BillingStandIn.purchaseFor(it) }
        val listener = purchasesUpdatedListener
        if (listener != null) {
            Handler(Looper.getMainLooper()).post {
                if (owned.isNotEmpty()) {
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), owned)
                } else {
                    listener.onPurchasesUpdated(
                        BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow closed without paying (billing stand-in)"),
                        null
                    )
                }
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * This does nothing in this stub. In Play Billing it enables support for pending
         * purchases.
         */
        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(listener)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
