/*
 * Walks the upgrade flow through the UI. It opens Upgrade to Pro, checks three selectable plans
 * with Monthly preselected, picks Lifetime and starts buying, which ends with a Cancelled toast
 * and no purchase. Restore first reports that no purchases exist. After the test itself adds a
 * lifetime purchase to BillingStandIn, restore succeeds. The screen then shows Pro Member with
 * unlimited credits, home shows PRO, and the purchase ends acknowledged.
 */
package com.app.aiimglarger

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.purchaseDataStore
import com.app.aiimglarger.presentation.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PurchaseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    @After
    fun unpaid() {
        AppHarness.resetAppState()
    }

    private fun waitForText(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun upgradeListsProductsBuyStaysUnpaidAndRestoreFindsOnlyATestsPurchase() {
        // The credit count on home marks the app as loaded.
        waitForText("10")
        rule.onNodeWithText("Upgrade to Pro").performClick()
        // Plans come from the store asynchronously; three selectable options are expected.
        rule.waitUntil(20_000) { rule.onAllNodes(isSelectable()).fetchSemanticsNodes().size == 3 }
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Upgrade to Pro")

        // Reopening after Back checks that the screen loads again the second time.
        rule.onNodeWithText("Upgrade to Pro").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(isSelectable()).fetchSemanticsNodes().size == 3 }
        rule.onNode(hasText("Monthly") and isSelectable()).assertIsSelected()
        rule.onNode(hasText("Yearly") and isSelectable()).assertExists()
        val lifetime = hasText("Lifetime Access") and isSelectable()
        rule.onNode(lifetime).performClick()
        rule.onNode(lifetime).assertIsSelected()

        // The store closes the flow unpaid: the app says so and no Pro state appears.
        rule.onNodeWithText("Upgrade to Pro Version").performClick()
        rule.waitForIdle()
        // The latest toast tells the user the purchase was cancelled.
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(BillingStandIn.purchases().isEmpty())
        rule.onNodeWithText("Pro Member").assertDoesNotExist()
        // Credits still read 10, so no Pro state took effect.
        rule.onNodeWithText("10").assertExists()

        rule.onNodeWithText("Restore Purchases").performClick()
        waitForText("No previous purchases were found for this account.")
        rule.onNodeWithText("OK").performClick()
        // The buy button is still shown, so nothing was restored.
        rule.onNodeWithText("Upgrade to Pro Version").assertExists()

        // Only the test's own call makes a purchase exist; restore then finds it.
        BillingStandIn.setPurchase(BillingManager.LIFETIME_PURCHASE, BillingClient.ProductType.INAPP)
        rule.onNodeWithText("Restore Purchases").performClick()
        waitForText("Your purchase has been restored.")
        waitForText("Pro Member")
        rule.onNodeWithText("Unlimited Credits").assertExists()
        rule.onNodeWithText("OK").performClick()
        // Home now shows the PRO badge and no longer offers the upgrade.
        waitForText("PRO")
        rule.onNodeWithText("Upgrade to Pro").assertDoesNotExist()
        assertEquals(true, BillingStandIn.purchases().single().isAcknowledged)
    }
}
