// Stands in for Google Play Billing's BillingClientStateListener. Plain stand-in.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}
