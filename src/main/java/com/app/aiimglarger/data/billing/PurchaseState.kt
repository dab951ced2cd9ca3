package com.app.aiimglarger.data.billing

import com.android.billingclient.api.Purchase

/** State of the purchase flow. */
sealed class PurchaseState {
    /** No purchase in progress. */
    object Idle : PurchaseState()

    /** Purchase in progress. */
    object Loading : PurchaseState()

    /** Purchase completed. */
    data class Success(val purchase: Purchase) : PurchaseState()

    /** Purchase is pending. */
    object Pending : PurchaseState()

    /** User cancelled the purchase. */
    object Cancelled : PurchaseState()

    /** Product already owned. */
    object AlreadyOwned : PurchaseState()

    /** Purchase failed with [message]. */
    data class Error(val message: String) : PurchaseState()

    /** Restore completed with the currently owned purchases. */
    data class Restored(val purchases: List<Purchase>) : PurchaseState()
}
