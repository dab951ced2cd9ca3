/*
 * Checks first-start rules with app state reset before and after each test. Credits start at 10
 * and are granted only once. The offline-entry policy depends on the device's hardware string and
 * total RAM. On an unsupported device, the Offline choice first asks to switch to Online before an
 * image is picked. The window is fixed at 411×891 dp by the Config qualifiers.
 */
package com.app.aiimglarger

import android.app.ActivityManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.domain.service.SingleImageEntryPolicyResolver
import com.app.aiimglarger.domain.service.SingleImageEntryReason
import com.app.aiimglarger.domain.service.SingleImageOfflineEntryBehavior
import com.app.aiimglarger.presentation.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    private val context: Context get() = AppHarness.context

    @Test
    fun firstStartGrantsTenCreditsOnceAndSpendingPersists() = runBlocking {
        val credits = CreditsManager(context)
        assertEquals(10, credits.getCredits())
        assertTrue(credits.consumeCredit())
        assertEquals(9, credits.credits.first())
        // Initialised once: a later read does not grant the starting credits again.
        assertEquals(9, credits.getCredits())
        credits.setCredits(0)
        assertFalse(credits.consumeCredit())
        assertFalse(credits.canSave(isPurchased = false))
        assertTrue(credits.canSave(isPurchased = true))
    }

    @Test
    fun offlineEntryPolicyFollowsTheDevice() {
        val resolver = SingleImageEntryPolicyResolver(context)
        // No Vulkan allow-list match (Robolectric's own device): offline needs the online model.
        resolver.resolve().let {
            assertEquals(SingleImageEntryReason.OFFLINE_UNSUPPORTED_DEVICE, it.reason)
            assertEquals(SingleImageOfflineEntryBehavior.REQUIRE_ONLINE, it.offlineEntryBehavior)
            assertEquals(ModelType.ONLINE, it.offlineTapTargetModelType)
            assertNotNull(it.offlineTapPrompt)
        }
        // Setting Build.HARDWARE to "qcom" flips the same resolver to OFFLINE_AVAILABLE with an
        // offline default and no prompt. The policy reads the hardware on each resolve call.
        ShadowBuild.setHardware("qcom")
        resolver.resolve().let {
            assertEquals(SingleImageEntryReason.OFFLINE_AVAILABLE, it.reason)
            assertEquals(ModelType.OFFLINE, it.defaultModelType)
            assertEquals(null, it.offlineTapPrompt)
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 2L shl 30 is 2 GiB of total memory. With "qcom" still set, that much RAM alone yields
        // VERY_LOW_RAM_DEVICE, so the RAM rule wins over the hardware match.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30 })
        assertEquals(SingleImageEntryReason.VERY_LOW_RAM_DEVICE, resolver.resolve().reason)
    }

    @Test
    fun offlineChoiceOnAnUnsupportedDeviceAsksToSwitchAndOnlinePicksAnImage() {
        rule.onNodeWithText("Enlarge & Upscale").performClick()
        rule.onNodeWithText("Offline").performClick()
        // The policy's prompt comes first; its cancel leaves without starting a pick.
        rule.onNodeWithText("Switch to Online").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // Null means Cancel started no activity for result, so no image pick began.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivityForResult)
        rule.onNodeWithText("Enlarge & Upscale").performClick()
        rule.onNodeWithText("Offline").performClick()
        rule.onNodeWithText("Switch to Online").performClick()
        // Lets the switch and the pick launch settle before the started activity is read.
        rule.waitForIdle()
        assertNotNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }
}
