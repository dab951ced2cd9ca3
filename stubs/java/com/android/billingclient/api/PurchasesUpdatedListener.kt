// Stands in for Google Play Billing's PurchasesUpdatedListener. Plain stand-in.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
