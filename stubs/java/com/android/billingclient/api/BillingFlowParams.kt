// Stands in for Google Play Billing's BillingFlowParams and its ProductDetailsParams. Plain
// stand-in: holds what the app puts in.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    internal val productDetailsParamsList: List<ProductDetailsParams>
) {

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder {
            list = productDetailsParamsList.toList()
            return this
        }

        /**
         * An empty list builds here, whereas the library's build() throws
         * IllegalArgumentException.
         */
        fun build(): BillingFlowParams = BillingFlowParams(list)
    }

    class ProductDetailsParams private constructor(
        internal val productDetails: ProductDetails,
        internal val offerToken: String?
    ) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails): Builder {
                this.productDetails = productDetails
                return this
            }

            fun setOfferToken(offerToken: String): Builder {
                this.offerToken = offerToken
                return this
            }

            /**
             * A subscription without an offer token builds here, whereas the library requires one.
             */
            fun build(): ProductDetailsParams =
                ProductDetailsParams(checkNotNull(productDetails) { "ProductDetails must be set" }, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
