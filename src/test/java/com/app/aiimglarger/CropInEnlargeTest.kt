/*
 * Runs the Enlarge screen in Offline mode and follows its size label through two crops. A 300x200
 * pick is rotated left, which gives 200x300; a square crop then gives 200x200, and processing
 * shows 400x400. Each step waits for the "WxH →" text rather than reading images. The device rule
 * sets the hardware to qcom and resets state before the activity rule launches MainActivity.
 */
package com.app.aiimglarger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.app.aiimglarger.presentation.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** The crop icon of the Enlarge screen: the cropped image is what gets enlarged. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CropInEnlargeTest {
    /**
     * Order 0 wraps the activity rule, so the hardware value and reset are in place before the
     * activity starts.
     */
    @get:Rule(order = 0)
    val device = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ShadowBuild.setHardware("qcom")
                AppHarness.resetAppState()
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun firstStart() = AppHarness.resetAppState()

    /**
     * Matches by substring, since the size label also carries the arrow and the target size.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rotatedThenSquareCroppedImageIsWhatGetsEnlarged() {
        waitFor("Enlarge & Upscale")
        rule.onNodeWithText("Enlarge & Upscale").performClick()
        rule.onNodeWithText("Offline").performClick()
        rule.waitForIdle()
        AppHarness.answerPicker(rule.activity, AppHarness.imageUri(300, 200))
        waitFor("300x200 →")

        rule.onNodeWithContentDescription("Crop").performClick()
        waitFor("Rotate")
        rule.onNodeWithText("Rotate").performClick()
        rule.onNodeWithText("Rotate Left").performClick()
        // Cancel after a rotation asks first; Keep Editing returns so Done can apply the rotation.
        rule.onNodeWithContentDescription("Cancel").performClick()
        waitFor("Keep Editing")
        rule.onNodeWithText("Keep Editing").performClick()
        rule.onNodeWithContentDescription("Done").performClick()
        waitFor("200x300 →")

        rule.onNodeWithContentDescription("Crop").performClick()
        waitFor("Square")
        rule.onNodeWithText("Square").performClick()
        rule.onNodeWithContentDescription("Done").performClick()
        waitFor("200x200 →")
        rule.onNodeWithText("Start Processing").performClick()
        // Offline processing doubles each side of the cropped image.
        waitFor("200x200 → 400x400")
    }
}
