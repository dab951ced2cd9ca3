// Stands in for Google Play Billing's QueryPurchasesParams. Plain stand-in.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(
    internal val productType: String
) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder {
            this.productType = productType
            return this
        }

        fun build(): QueryPurchasesParams =
            QueryPurchasesParams(checkNotNull(productType) { "productType must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
