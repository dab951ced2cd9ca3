/*
 * Checks the home screen after launch: the three tabs, a credit count of 10 once it has loaded,
 * the Enlarge & Upscale card, and that tapping the History tab selects it.
 */
package com.app.aiimglarger

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.app.aiimglarger.presentation.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    @Test
    fun startShowsTabsCreditsAndCardsAndSwitchesTabs() {
        rule.waitForIdle()
        rule.onNodeWithText("Home").assertExists()
        rule.onNodeWithText("History").assertExists()
        rule.onNodeWithText("Settings").assertExists()
        // Credits appear asynchronously, so the test polls up to 20 s for the text 10.
        rule.waitUntil(20_000) { AppHarness.texts(rule).contains("10") }
        rule.onNodeWithText("Enlarge & Upscale", substring = true).assertExists()
        // Requiring a selectable node picks the tab rather than any other History text.
        val historyTab = hasText("History") and isSelectable()
        rule.onNode(historyTab).performClick()
        rule.onNode(historyTab).assertIsSelected()
    }
}
