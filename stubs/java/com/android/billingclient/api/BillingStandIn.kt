// Part of the plain stand-in for Google Play Billing (com.android.billingclient.api): the
// in-memory, process-wide state behind it, and the hook by which a test (only a test) sets a
// purchase. Not part of the real library.
package com.android.billingclient.api

import java.util.Locale

object BillingStandIn {

    private class Owned(val productType: String, val purchase: Purchase)

    private val lock = Any()
    private val owned = LinkedHashMap<String, Owned>()

    /**
     * Makes [productId] owned: from now on queryPurchasesAsync for [productType] returns this
     * purchase, and a launchBillingFlow for the product reports it to the app's
     * PurchasesUpdatedListener with OK. Replaces an earlier purchase of the same product.
     */
    @JvmStatic
    @JvmOverloads
    fun setPurchase(
        productId: String,
        productType: String,
        acknowledged: Boolean = false,
        purchaseToken: String = "standin-token-$productId",
        purchaseTime: Long = System.currentTimeMillis(),
        purchaseState: Int = Purchase.PurchaseState.PURCHASED
    ): Purchase {
        val purchase = Purchase(
            products = listOf(productId),
            purchaseToken = purchaseToken,
            purchaseTime = purchaseTime,
            purchaseState = purchaseState,
            isAcknowledged = acknowledged
        )
        synchronized(lock) { owned[productId] = Owned(productType, purchase) }
        return purchase
    }

    /** Forgets every purchase: back to the unpaid default. */
    @JvmStatic
    fun clear() {
        synchronized(lock) { owned.clear() }
    }

    /** The purchases now set (acknowledged ones show isAcknowledged = true). */
    @JvmStatic
    fun purchases(): List<Purchase> = synchronized(lock) { owned.values.map { it.purchase } }

    internal fun purchaseFor(productId: String): Purchase? =
        synchronized(lock) { owned[productId]?.purchase }

    internal fun purchasesOfType(productType: String): List<Purchase> =
        synchronized(lock) { owned.values.filter { it.productType == productType }.map { it.purchase } }

    internal fun acknowledge(purchaseToken: String) {
        synchronized(lock) {
            for ((id, entry) in owned.entries.toList()) {
                val p = entry.purchase
                if (p.purchaseToken == purchaseToken && !p.isAcknowledged) {
                    owned[id] = Owned(
                        entry.productType,
                        Purchase(p.products, p.purchaseToken, p.purchaseTime, p.purchaseState, isAcknowledged = true)
                    )
                }
            }
        }
    }

    /** An invented catalogue entry for any product id: plain prices in USD. */
    internal fun productDetailsFor(productId: String, productType: String): ProductDetails {
        val id = productId.lowercase(Locale.ROOT)
        val label = productId.substringAfterLast('.')
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        return if (productType == BillingClient.ProductType.SUBS) {
            val yearly = id.contains("year") || id.contains("annual")
            val micros = if (yearly) 29_990_000L else 4_990_000L
            val phase = ProductDetails.PricingPhase(
                formattedPrice = formatUsd(micros),
                priceAmountMicros = micros,
                priceCurrencyCode = "USD",
                billingPeriod = if (yearly) "P1Y" else "P1M"
            )
            ProductDetails(
                productId = productId,
                productType = productType,
                name = label,
                title = label,
                description = "$label subscription",
                oneTimePurchaseOfferDetails = null,
                subscriptionOfferDetails = listOf(
                    ProductDetails.SubscriptionOfferDetails(
                        basePlanId = if (yearly) "yearly" else "monthly",
                        offerToken = "standin-offer-$productId",
                        pricingPhases = ProductDetails.PricingPhases(listOf(phase))
                    )
                )
            )
        } else {
            val micros = 49_990_000L
            ProductDetails(
                productId = productId,
                productType = productType,
                name = label,
                title = label,
                description = "$label purchase",
                oneTimePurchaseOfferDetails = ProductDetails.OneTimePurchaseOfferDetails(
                    formattedPrice = formatUsd(micros),
                    priceAmountMicros = micros,
                    priceCurrencyCode = "USD"
                ),
                subscriptionOfferDetails = null
            )
        }
    }

    private fun formatUsd(micros: Long): String =
        "$" + String.format(Locale.US, "%.2f", micros / 1_000_000.0)
}
