// Stands in for Google Play Billing's BillingResult. Plain stand-in: a response code and a
// debug message.
package com.android.billingclient.api

class BillingResult(
    val responseCode: Int,
    val debugMessage: String = ""
) {
    override fun toString(): String = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}
