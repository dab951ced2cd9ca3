/*
 * Drives the adjust screen from the home screen under Robolectric with native graphics. Each test
 * taps the Image Enhancement card and answers the picker with a generated 300×200 image. It then
 * moves sliders or taps presets, LUTs, crop, save or Magic Sharpening, and checks the pixels
 * actually drawn. shown() renders the whole decor view into a bitmap and cuts out the Preview
 * node's window bounds. lum() and diff() reduce those pixels to numbers, and until() polls while
 * advancing the main looper's clock. The second class launches MainActivity with a start-route
 * extra to reach the filter destination directly.
 */
package com.app.aiimglarger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.presentation.MainActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The adjust screen through MainActivity: Image Enhancement card, picker, Adjust screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ImageAdjustTest {
    /**
     * Launches MainActivity for each test; rule.activity is used below for its window, its back
     * dispatcher and the picker answer.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs on both sides of each test, so changes made here reach the next test only where
     * resetAppState does not cover them.
     */
    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    private val context get() = AppHarness.context
    /**
     * Read afresh on every access through a new CreditsManager, blocking the test thread; the save
     * test expects 10 before saving and 9 after.
     */
    private val credits get() = runBlocking { CreditsManager(context).getCredits() }

    /**
     * True when at least one node carries this text; unlike onNodeWithText it neither throws on
     * zero nor on several matches, so it suits polling.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shows(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Sets the slider through its SetProgress action rather than dragging, so the value lands
     * exactly, such as 0.5f for Exposure.
     */
    private fun slide(description: String, value: Float) =
        rule.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * Waits for the card, taps it, and lets the tap settle before answering the picker. It then
     * waits up to 10 s for the Preview to appear.
     */
    private fun openAdjust() {
        until(5_000) { has("Image Enhancement") }
        tap("Image Enhancement")
        rule.waitForIdle()
        AppHarness.answerPicker(rule.activity, AppHarness.imageUri(300, 200))
        until(10_000) { shows("Preview") }
    }

    /** The pixels drawn in the image area (as shown: preview, or original while comparing). */
    private fun shown(description: String = "Preview"): IntArray {
        rule.waitForIdle()
        // Window bounds match the decor view's own drawing coordinates, which lets them index the
        // rendered screen bitmap directly.
        val r = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        // With GraphicsMode NATIVE, drawing the decor view yields real pixels rather than an empty
        // bitmap.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Copies the rectangle row by row with the stride set to the width. Bounds are truncated
        // to Int, so a node 300.6 px wide gives 300 columns.
        return IntArray(r.width.toInt() * r.height.toInt()).also {
            screen.getPixels(it, 0, r.width.toInt(), r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
        }
    }

    /**
     * Mean Rec. 601 luma, from 0 to 255; an all-red image gives 0.299 × 255 ≈ 76.2. The tests read
     * a rise of more than 10 as a clearly brighter image.
     */
    private fun lum(px: IntArray) = px.sumOf { 0.299 * Color.red(it) + 0.587 * Color.green(it) + 0.114 * Color.blue(it) } / px.size
    /**
     * Mean absolute gap per colour channel, 0 to 255, with alpha ignored. Both arrays must have
     * the same length, which holds when both come from the same node's bounds. Example: two
     * pixels, one off by 30 in red only, give 30 / 6 = 5.
     */
    private fun diff(a: IntArray, b: IntArray) = a.indices.sumOf {
        abs(Color.red(a[it]) - Color.red(b[it])) + abs(Color.green(a[it]) - Color.green(b[it])) + abs(Color.blue(a[it]) - Color.blue(b[it]))
    } / (3.0 * a.size)

    /**
     * Sends system back through the dispatcher on the UI thread, so the screen's own back handling
     * (the discard dialog) receives it.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Taps Save once it is enabled (after loading and processing) and waits for the saved toast. */
    private fun save() {
        // Save stays disabled while the image loads or processes; polling for the Disabled key
        // keeps the tap from hitting a dead button.
        until { !rule.onNodeWithText("Save").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        tap("Save")
        until { has("Image saved to Photos") }
    }

    /** Waits for ok while the main looper's clock moves on (the view model debounces on it). */
    private fun until(ms: Long = 20_000, ok: () -> Boolean) = rule.waitUntil(ms) {
        // Each poll moves the shadowed main looper 100 ms ahead, so delayed main-thread work comes
        // due even though no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ok()
    }

    /**
     * Recaptures the pixels on every poll, so the check passes only once processing has drawn the
     * expected preview, not on an earlier frame.
     */
    private fun waitShown(ok: (IntArray) -> Boolean) = until { shows("Preview") && ok(shown()) }

    @Test
    fun exposureBrightensComparesAndResetsOneCategoryOrAll() {
        openAdjust()
        // The Light panel holds the Exposure and Shadows sliders used below.
        tap("Light")
        // Baseline taken before any slider moves; later checks compare against it.
        val original = shown()
        slide("Exposure", 0.5f)
        // Exposure at 0.5 must lift mean luminance by more than 10 of 255.
        waitShown { lum(it) > lum(original) + 10 }

        // Held down, the image area shows the original; released, the adjusted preview again.
        rule.onNodeWithContentDescription("Preview").performTouchInput { down(center) }
        // While pressed, the image node's description switches to Compare with original, and that
        // switch is what this waits for.
        until(5_000) { shows("Compare with original") }
        // Within 0.5 of 255 per channel means the unadjusted pixels are on screen.
        assertEquals(0.0, diff(shown("Compare with original"), original), 0.5)
        rule.onNodeWithContentDescription("Compare with original").performTouchInput { up() }
        until(5_000) { shows("Preview") }
        assertTrue(lum(shown()) > lum(original) + 10)

        // The Light panel's own reset drops the exposure; the top bar's reset asks and drops all.
        rule.onNode(hasContentDescription("Reset") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick()
        // The panel reset drops only the Light fields. Nothing else is set, so the preview returns
        // to the original.
        waitShown { diff(it, original) < 0.5 }
        // Gives the top-bar reset something to undo.
        slide("Shadows", 0.6f)
        waitShown { lum(it) > lum(original) + 5 }
        // Leaving with unsaved changes asks first.
        back()
        // Back with unsaved changes opens this dialog instead of leaving; Cancel keeps the screen
        // and its changes.
        until(5_000) { has("Discard Changes?") }
        tap("Cancel")
        // Two nodes share the Reset description. The top-bar one carries Role.Button, while the
        // Light panel's one has no Role, as matched above with keyNotDefined.
        rule.onNode(hasContentDescription("Reset") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        until(5_000) { has("Reset All Changes?") }
        tap("Reset")
        waitShown { diff(it, original) < 0.5 }
    }

    @Test
    fun presetAndLutChangeThePreviewScaledByTheirIntensity() {
        openAdjust()
        tap("Presets")
        val original = shown()
        // The first tap applies Bright at its default intensity.
        tap("Bright")
        // A mean change of more than 3 of 255 counts as the preset having been applied.
        waitShown { diff(it, original) > 3 }
        // The change at default intensity, kept so the scaled change can be compared to it.
        val atDefault = diff(shown(), original)
        // Tapping the already selected preset opens its intensity slider.
        tap("Bright")
        until(5_000) { shows("Intensity") }
        slide("Intensity", 0.2f)
        // At 0.2 the change must still show (at least 0.3) yet be no more than half the default
        // change; a default diff of 8 allows 0.3 to 4.
        waitShown { diff(it, original) in 0.3..atDefault * 0.5 }

        tap("LUT")
        // Taken after switching tabs, so the LUT's effect is measured against whatever is shown
        // then, preset included.
        val base = shown()
        tap("Warm")
        waitShown { diff(it, base) > 3 }
        val lutDefault = diff(shown(), base)
        tap("Warm")
        until(5_000) { shows("Intensity") }
        slide("Intensity", 0.2f)
        waitShown { diff(it, base) in 0.3..lutDefault * 0.5 }
    }

    @Test
    fun saveStoresTheAdjustedFullSizeImageForOneCredit() {
        openAdjust()
        val resolver = shadowOf(context.contentResolver)
        // Fixes the ids that inserts receive, so the saved image's content Uri is known in advance
        // and its stream can be caught in memory.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        // Bytes the app writes to that Uri land in written, which is decoded after saving.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        tap("Light")
        val original = shown()
        slide("Exposure", 0.5f)
        waitShown { lum(it) > lum(original) + 10 }
        // The adjusted preview alone costs nothing.
        assertEquals(10, credits)
        save()
        // Saving takes exactly one credit.
        until(5_000) { credits == 9 }
        val saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        // The file is saved at the source's full 300×200 size, not at the size the preview takes
        // on screen.
        assertEquals(300 to 200, saved.width to saved.height)
        val source = BitmapFactory.decodeStream(context.contentResolver.openInputStream(AppHarness.imageUri(300, 200)))
        // The exposure reaches the saved pixels: red at (10, 10) is more than 20 above the
        // source's.
        assertTrue(Color.red(saved.getPixel(10, 10)) > Color.red(source.getPixel(10, 10)) + 20)
        // Exactly one MediaStore insert, so exactly one saved file.
        assertEquals(1, resolver.insertStatements.size)
        // Saved, the changes no longer hold the user back.
        back()
        // No discard dialog appears; back goes straight to the home screen.
        until(5_000) { has("Image Enhancement") }
    }

    @Test
    fun cropFromTheTopBarReloadsTheScreenOnTheCroppedImage() {
        openAdjust()
        val resolver = shadowOf(context.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        // The top bar's Crop button opens the crop tool with its aspect choices.
        rule.onNodeWithContentDescription("Crop").performClick()
        until(5_000) { has("Square") }
        tap("Square")
        rule.onNodeWithContentDescription("Done").performClick()
        // Waits for the crop tool to close and the screen to reload with a preview of the cropped
        // image.
        until { !has("Square") && shows("Preview") }
        save()
        val saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        // Square on 300×200 keeps the short side, giving 200×200.
        assertEquals(200 to 200, saved.width to saved.height)
    }

    @Test
    fun magicSharpenRunsOnlineAndKeepsTheResult() {
        AppHarness.server
        openAdjust()
        val original = shown()
        tap("Upload for Magic Sharpening")
        // The online job can take up to 30 s; it is done once a record ends in SUCCESS.
        until(30_000) { AppHarness.records().any { it.endsWith("SUCCESS") } }
        until { !has("Processing with AI…") }
        // The last upload's parameters are JSON, and their type field must be 1 for this job.
        assertEquals(1, JSONObject(AppHarness.server.lastUploadParams()).getInt("type"))
        // Exactly one record: a single enhance job that succeeded, with no retry.
        assertEquals(listOf("ENHANCE:SUCCESS"), AppHarness.records())
        // A mean change above 0.05 of 255 shows that the result replaced the preview.
        waitShown { diff(it, original) > 0.05 }
        // The result is the new base: a later slider works on it, and no credit was taken.
        tap("Light")
        // The sharpened image becomes the baseline for the brightness check.
        val sharpened = shown()
        slide("Exposure", 0.4f)
        waitShown { lum(it) > lum(sharpened) + 8 }
        assertEquals(10, credits)
    }

    @Test
    fun aSliderMovedWhileMagicSharpenRunsLeavesTheOnlineJobToFinish() {
        // Keeps the server answering as pending, so the job is still running when the slider
        // moves.
        AppHarness.server.setPendingPolls(1000)
        try {
            openAdjust()
            tap("Upload for Magic Sharpening")
            // The first record shows the job has started before any slider is touched.
            until(30_000) { AppHarness.records().size == 1 }
            tap("Light")
            slide("Exposure", 0.4f)
            // Past the slider's debounce, with the job still processing on the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The processing indicator is still up, so the slider change did not cancel the job.
            assertTrue(has("Processing with AI…"))
        } finally {
            // Set back in finally so the job can complete, even when an assertion above has
            // failed.
            AppHarness.server.setPendingPolls(1)
        }
        // The job ends in exactly one success record.
        until(30_000) { AppHarness.records() == listOf("ENHANCE:SUCCESS") }
        until { !has("Processing with AI…") }
    }
}

/**
 * The Filter destination: no card on the main screen opens it, and a start route cannot carry a
 * picked image, so only its opening on the presets (without an image) can be reached.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class FilterRouteTest {
    /**
     * Empty rule: the test launches the activity itself with an intent, and the rule only reads
     * the Compose tree.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    @Test
    fun filterRouteOpensTheAdjustScreenOnItsPresets() {
        // Starts MainActivity directly on the filter route instead of on the home screen.
        val intent = Intent(AppHarness.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_START_ROUTE, "filter")
        ActivityScenario.launch<MainActivity>(intent).use {
            // This text marks the screen opened with no picked image.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("No image selected").fetchSemanticsNodes().isNotEmpty() }
            val texts = AppHarness.texts(rule)
            assertTrue(texts.containsAll(listOf("All", "Basic", "Bright", "Presets")))
            // Without an image, Magic Sharpening is not offered.
            assertTrue("Upload for Magic Sharpening" !in texts)
        }
    }
}
