// Stands in for Google Play Billing's QueryProductDetailsParams and its Product. Plain stand-in.
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(
    internal val productList: List<Product>
) {

    class Builder internal constructor() {
        private var list: List<Product> = emptyList()

        fun setProductList(productList: List<Product>): Builder {
            list = productList.toList()
            return this
        }

        /**
         * An unset or empty product list builds here, unlike Play Billing, which rejects an empty
         * list.
         */
        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(list)
    }

    class Product private constructor(
        internal val productId: String,
        internal val productType: String
    ) {

        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null

            fun setProductId(productId: String): Builder {
                this.productId = productId
                return this
            }

            fun setProductType(productType: String): Builder {
                this.productType = productType
                return this
            }

            fun build(): Product = Product(
                checkNotNull(productId) { "productId must be set" },
                checkNotNull(productType) { "productType must be set" }
            )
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
