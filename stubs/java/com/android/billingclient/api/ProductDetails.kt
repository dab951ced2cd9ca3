// Stands in for Google Play Billing's ProductDetails. Plain stand-in: the product fields the app
// and its purchase screen read, filled by BillingStandIn with invented prices.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val title: String,
    val description: String,
    /** Set for INAPP products, null for SUBS. */
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    /** Set for SUBS products, null for INAPP. */
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {

    class OneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )

    class SubscriptionOfferDetails(
        val basePlanId: String,
        val offerToken: String,
        val pricingPhases: PricingPhases
    )

    class PricingPhases(
        val pricingPhaseList: List<PricingPhase>
    )

    class PricingPhase(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        /** ISO 8601 period, e.g. "P1M" or "P1Y". */
        val billingPeriod: String
    )

    override fun toString(): String = "ProductDetails(productId=$productId, productType=$productType, name=$name)"
}
