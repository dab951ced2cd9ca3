/*
 * Drives MainActivity's Settings tab with the Compose test rule under Robolectric. The first test
 * checks the intent each row starts, the clipboard copy and its snackbar, and the review-access
 * dialog, first with a wrong code and then with the right one. The second test calls
 * ReviewAccessManager and SettingsViewModel directly. The review code is read by reflection from
 * the manager's static field, so both tests compare against the same value the manager uses.
 * waitMain pumps the main looper so that ViewModel results posted there arrive.
 */
package com.app.aiimglarger

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.app.aiimglarger.data.billing.ReviewAccessManager
import com.app.aiimglarger.data.billing.reviewAccessDataStore
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.presentation.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
// Robolectric's default 320dp width: wider windows loop a TextField inside a Dialog (robolectric#8460).
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The code ReviewAccessManager itself compares against. */
    private val reviewCode: String =
        ReviewAccessManager::class.java.getDeclaredField("REVIEW_CODE").apply { isAccessible = true }.get(null) as String

    // The review flag lives in a process-wide DataStore: start and leave every test without it.
    @Before @After
    fun clearReviewAccess() = runBlocking { AppHarness.context.reviewAccessDataStore.edit { it.clear() }; Unit }

    // Across every root: the review dialog is a window of its own.
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches a substring, so a message that ends in a value, such as the copied address, still
     * matches. waitUntil throws if the text has not appeared after 20 000 ms.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) { shown(text) }

    @Test
    fun settingsTabRatesSharesCopiesEmailAndUnlocksReviewAccess() {
        // onNode fails when more than one node matches, so isSelectable narrows "Settings" to the
        // selectable tab item.
        rule.onNode(hasText("Settings") and isSelectable()).performClick()
        listOf("Rate the App", "Share the App", "Feedback Email", "Privacy Policy", "Terms of Use", "Review Access")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The shadow records each started activity, and nextStartedActivity hands them back in
        // order, so each click is read right after it.
        val activity = shadowOf(rule.activity)

        // Lower rows can lie outside the small default window, so each one is scrolled into view
        // before it is clicked.
        rule.onNodeWithText("Rate the App").performScrollTo().performClick()
        val rate = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.app.aiimglarger", rate.dataString)

        rule.onNodeWithText("Share the App").performScrollTo().performClick()
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the ending of the shared text is fixed: it must carry the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.app.aiimglarger"))

        rule.onNodeWithText("Feedback Email").performScrollTo().performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The address is taken from the clipboard, and the snackbar below must repeat that same
        // value.
        val email = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(email.contains("@"))
        waitForText("Email address copied: $email")
        // The snackbar sits over the last row until it times out.
        rule.waitUntil(30_000) { !shown("Email address copied") }

        rule.onNodeWithText("Review Access").performScrollTo().performClick()
        // The dialog's text field is the node that accepts text input.
        rule.onNode(hasSetTextAction()).performTextInput("WRONG-CODE")
        rule.onNodeWithText("OK").performClick()
        waitForText("Invalid access code.")
        // The field is replaced, not appended to. Appending would leave "WRONG-CODE" in front of
        // the real code.
        rule.onNode(hasSetTextAction()).performTextReplacement(reviewCode)
        rule.onNodeWithText("OK").performClick()
        waitForText("Review access enabled.")
        // A successful unlock closes the dialog, so no editable field remains.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        rule.waitUntil(30_000) { !shown("Review access enabled.") }

        rule.onNodeWithText("Review Access").performScrollTo().performClick()
        // With access already stored, a second tap only reports it and opens no field.
        waitForText("Review access is already enabled.")
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun onlyTheTrimmedCodeUnlocksAndTheViewModelReportsOneOutcome() = runBlocking {
        // Case matters and the whole code is needed: empty, lowercased and first-character-dropped
        // inputs all fail, and none of them stores access.
        val manager = ReviewAccessManager(AppHarness.context)
        assertFalse(manager.unlockBatchReviewAccess(""))
        assertFalse(manager.unlockBatchReviewAccess(reviewCode.lowercase()))
        assertFalse(manager.unlockBatchReviewAccess(reviewCode.drop(1)))
        assertFalse(manager.hasBatchReviewAccess())

        val viewModel = SettingsViewModel(manager)
        viewModel.unlockBatchReviewAccess("nope")
        waitMain { viewModel.unlockFailed.value }
        assertFalse(viewModel.unlockSucceeded.value)
        // Leading spaces and a trailing newline are accepted, so the input is trimmed before it is
        // compared.
        viewModel.unlockBatchReviewAccess("  $reviewCode\n")
        waitMain { viewModel.unlockSucceeded.value }
        assertFalse(viewModel.unlockFailed.value)
        assertTrue(manager.hasBatchReviewAccess.first())
        // A fresh manager on the same context sees the flag, so it was persisted, not only held in
        // memory.
        assertTrue(ReviewAccessManager(AppHarness.context).hasBatchReviewAccess())
        waitMain { viewModel.hasBatchReviewAccess.value }
        // clearUnlockEvents resets both outcome flags to false.
        viewModel.clearUnlockEvents()
        assertFalse(viewModel.unlockSucceeded.value || viewModel.unlockFailed.value)
    }

    /**
     * Polls the condition, idling the main looper between checks so posted work runs. check throws
     * IllegalStateException("timed out") after about 5 s.
     */
    private fun waitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
