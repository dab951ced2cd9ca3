// Stands in for Google Play Billing's Kotlin suspend extensions (billing-ktx):
// queryProductDetails, queryPurchasesAsync and acknowledgePurchase. Plain stand-in: answers at
// once from BillingStandIn's in-memory state.
package com.android.billingclient.api

/** Returns a ProductDetails for every product asked for, with invented prices. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    if (!isReady) {
        return ProductDetailsResult(notConnected(), null)
    }
    // Unlike Play Billing, which leaves out ids it does not know, every id gets an entry here.
    val details = params.productList.map { BillingStandIn.productDetailsFor(it.productId, it.productType) }
    return ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), details)
}

/** Returns the purchases of the asked type that a test set; none by default. */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    if (!isReady) {
        return PurchasesResult(notConnected(), emptyList())
    }
    return PurchasesResult(
        BillingResult(BillingClient.BillingResponseCode.OK),
        BillingStandIn.purchasesOfType(params.productType)
    )
}

/** Answers OK and marks the matching purchase, if any, acknowledged. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    if (!isReady) {
        return notConnected()
    }
    BillingStandIn.acknowledge(params.purchaseToken)
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

private fun notConnected(): BillingResult =
    BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing stand-in is not connected")
