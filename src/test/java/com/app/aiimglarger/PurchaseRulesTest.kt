/*
 * Checks PurchaseManager and BillingManager against BillingStandIn, which each test fills with
 * purchases by product id and type. syncPurchaseStatus reports whether the store lists a purchase
 * and keeps its type and date in purchaseDataStore. A successful query without a subscription
 * clears that data, but a failed query after endConnection keeps it, and a lifetime purchase stays
 * even when no longer listed. restorePurchases leaves either an Error with the no-purchases
 * message or a Restored state, and acknowledges what it finds.
 */
package com.app.aiimglarger

import androidx.datastore.preferences.core.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.billing.PurchaseState
import com.app.aiimglarger.data.billing.ReviewAccessManager
import com.app.aiimglarger.data.billing.purchaseDataStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The purchase rules: sync against the store, with and without its connection, lifetime, restore. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    private val context get() = AppHarness.context
    /**
     * Built fresh per test; purchases is given this same billing, so endConnection here also cuts
     * off its queries.
     */
    private lateinit var billing: BillingManager
    private lateinit var purchases: PurchaseManager

    @Before
    fun setUp() {
        // Clears leftovers from earlier runs before the managers are built.
        unpaid()
        billing = BillingManager(context)
        purchases = PurchaseManager(context, billing, ReviewAccessManager(context))
    }

    @After
    fun unpaid() {
        BillingStandIn.clear()
        runBlocking { context.purchaseDataStore.edit { it.clear() } }
    }

    @Test
    fun syncFollowsTheStoreAndKeepsLocalStateWhenTheQueryFails() = runBlocking {
        assertFalse(purchases.syncPurchaseStatus())
        assertFalse(purchases.hasPurchase())

        // Purchase time in milliseconds since the epoch.
        val time = 1_700_000_000_000L
        BillingStandIn.setPurchase(BillingManager.MONTHLY_SUBSCRIPTION, BillingClient.ProductType.SUBS, purchaseTime = time)
        assertTrue(purchases.syncPurchaseStatus())
        assertTrue(purchases.hasActualPurchase())
        assertEquals("monthly", purchases.purchaseType.first())
        // The stored date is that time formatted as yyyy-MM-dd HH:mm:ss in the default locale and
        // time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time)), purchases.purchaseDate.first())
        // Syncing acknowledges the purchase it finds.
        assertTrue(BillingStandIn.purchases().single().isAcknowledged)

        // The subscription lapsed: a successful query without it clears the local state.
        BillingStandIn.clear()
        assertFalse(purchases.syncPurchaseStatus())
        assertFalse(purchases.hasActualPurchase())
        assertNull(purchases.purchaseType.first())

        // Without a connection the query fails and the local state stays.
        BillingStandIn.setPurchase(BillingManager.YEARLY_SUBSCRIPTION, BillingClient.ProductType.SUBS)
        // Stores the yearly subscription locally while the connection is still up.
        assertTrue(purchases.syncPurchaseStatus())
        billing.endConnection()
        BillingStandIn.clear()
        assertFalse(purchases.syncPurchaseStatus())
        // The failed query is why the local state is kept.
        assertFalse(billing.lastQuerySucceeded)
        assertTrue(purchases.hasActualPurchase())
        assertEquals("yearly", purchases.purchaseType.first())
    }

    @Test
    fun lifetimeStaysWhenTheStoreNoLongerListsIt() = runBlocking {
        BillingStandIn.setPurchase(BillingManager.LIFETIME_PURCHASE, BillingClient.ProductType.INAPP)
        assertTrue(purchases.syncPurchaseStatus())
        assertEquals("lifetime", purchases.purchaseType.first())

        BillingStandIn.clear()
        assertFalse(purchases.syncPurchaseStatus())
        // This query succeeded and found nothing, yet lifetime is kept.
        assertTrue(billing.lastQuerySucceeded)
        assertTrue(purchases.hasActualPurchase())
        assertEquals("lifetime", purchases.purchaseType.first())
    }

    @Test
    fun restoreReportsNoneUntilAPurchaseExists() = runBlocking {
        // With no purchase, restore returns false and sets the localized no-purchases error.
        assertFalse(billing.restorePurchases())
        assertEquals(PurchaseState.Error(context.getString(R.string.billing_error_no_purchases_found)), billing.purchaseState.value)

        BillingStandIn.setPurchase(BillingManager.LIFETIME_PURCHASE, BillingClient.ProductType.INAPP)
        assertTrue(billing.restorePurchases())
        val restored = billing.purchaseState.value as PurchaseState.Restored
        assertEquals(listOf(BillingManager.LIFETIME_PURCHASE), restored.purchases.single().products)
        assertTrue(BillingStandIn.purchases().single().isAcknowledged)
    }
}
