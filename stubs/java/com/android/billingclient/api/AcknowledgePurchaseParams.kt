// Stands in for Google Play Billing's AcknowledgePurchaseParams. Plain stand-in.
package com.android.billingclient.api

/**
 * The token is internal here, whereas the library exposes a public getPurchaseToken().
 */
class AcknowledgePurchaseParams private constructor(
    internal val purchaseToken: String
) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(checkNotNull(purchaseToken) { "purchaseToken must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
