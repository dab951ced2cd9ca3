// Stands in for Google Play Billing's Purchase. Plain stand-in: a purchase that a test set
// through BillingStandIn.setPurchase.
package com.android.billingclient.api

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val isAcknowledged: Boolean
) {

    /**
     * Play Billing also defines UNSPECIFIED_STATE = 0; this stub leaves it out.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    override fun toString(): String =
        "Purchase(products=$products, purchaseToken=$purchaseToken, purchaseState=$purchaseState, isAcknowledged=$isAcknowledged)"
}
