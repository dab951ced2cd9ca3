// Stands in for Google Play Billing's Kotlin result holders ProductDetailsResult and
// PurchasesResult. Plain stand-in.
package com.android.billingclient.api

data class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?
)

data class PurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<Purchase>
)
