/*
 * Drives the beauty screen end to end through MainActivity under Robolectric. openBeauty taps Face
 * Retouch and answers the picker with a generated face image, and the screen is then read back by
 * drawing the decor view into a bitmap and cutting out the node's bounds. diffAt measures the mean
 * colour change in small windows around the eyes and lips, and corners measures it near the
 * image's corners, so each effect is checked to change its region and leave the rest alone. until
 * moves the main looper's clock on while it polls, so debounced work can run. App state is reset
 * before and after each test, and credits are read back through CreditsManager.
 */
package com.app.aiimglarger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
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

/** A face-like drawing where the fallback face has its eyes (0.38 / 0.62, 0.42) and lips (0.5, 0.65). */
fun drawFace(canvas: Canvas) {
    // Every position scales with the canvas size, so the same face fits a 200x200 test bitmap or a
    // 300x200 picked image.
    val w = canvas.width.toFloat()
    val h = canvas.height.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    for (x in listOf(0.38f, 0.62f)) {
        paint.color = Color.WHITE
        // Each eye is a white oval 0.10 of the width wide and 0.04 of the height tall, with a dark
        // pupil of radius 0.018 of the height at its centre.
        canvas.drawOval(w * (x - 0.05f), h * 0.40f, w * (x + 0.05f), h * 0.44f, paint)
        paint.color = Color.rgb(40, 30, 20)
        canvas.drawCircle(w * x, h * 0.42f, h * 0.018f, paint)
    }
    paint.color = Color.rgb(170, 60, 70)
    canvas.drawOval(w * 0.42f, h * 0.62f, w * 0.58f, h * 0.68f, paint)
}

/**
 * This is the background of every generated face; the saved image's corner pixel is checked
 * against it.
 */
val skinColor = Color.rgb(225, 185, 160)

/** The beauty screen through MainActivity: Face Retouch card, picker, Beauty screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class BeautyTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Used both before and after, so each test starts from a reset state and leaves none for the
    // next.
    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    private val context get() = AppHarness.context
    // Builds a new CreditsManager and blocks on each read, so every access returns the value
    // stored at that moment.
    private val credits get() = runBlocking { CreditsManager(context).getCredits() }

    // Unlike onNodeWithText, which fails on zero or several matches, these return false or true
    // and so suit polling.
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shows(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    // Sets the slider through its SetProgress semantics action rather than a drag gesture.
    private fun slide(description: String, value: Float) =
        rule.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    private fun openBeauty(width: Int = 300, height: Int = 300) {
        until(5_000) { has("Face Retouch") }
        tap("Face Retouch")
        rule.waitForIdle()
        AppHarness.answerPicker(rule.activity, AppHarness.imageUri(width, height, "face.png", skinColor, ::drawFace))
        until(10_000) { shows("Preview") }
    }

    /** The image area as drawn on screen, or only the square image fitted into it. */
    private fun shown(description: String = "Preview", square: Boolean = true): Bitmap {
        rule.waitForIdle()
        val r = rule.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        // Draws the whole window into a software bitmap, which is what the tests compare instead
        // of the view model's bitmaps.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        if (!square) return Bitmap.createBitmap(screen, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
        // Centres a square of the shorter side in the bounds: for a 400x300 area at (0, 100), side
        // 300 gives a left of 50 and a top of 100.
        val side = minOf(r.width, r.height)
        return Bitmap.createBitmap(screen, (r.left + (r.width - side) / 2).toInt(), (r.top + (r.height - side) / 2).toInt(), side.toInt(), side.toInt())
    }

    /** The rows and columns of the image area that the drawn image covers (the screen is dark behind). */
    private fun shownRows() = shown(square = false).let { b -> (0 until b.height).count { b.getPixel(b.width / 2, it) != Color.rgb(18, 18, 18) } }
    // A 300x200 image fitted into the area covers fewer rows than columns, which is what the crop
    // test watches change.
    private fun shownColumns() = shown(square = false).let { b -> (0 until b.width).count { b.getPixel(it, b.height / 2) != Color.rgb(18, 18, 18) } }

    /** Mean colour difference of two images around (x, y), both given as fractions of the side. */
    private fun diffAt(a: Bitmap, b: Bitmap, x: Float, y: Float, half: Float = 0.04f): Double {
        // Side comes from a's width, so both images must be the same square size. The window is
        // inclusive: x 0.38 with half 0.04 on a 400-pixel side covers 136..168, 33 columns.
        val side = a.width
        val range = { c: Float -> ((c - half) * side).toInt()..((c + half) * side).toInt() }
        var sum = 0.0
        var n = 0
        for (px in range(x)) for (py in range(y)) {
            val p = a.getPixel(px, py)
            val q = b.getPixel(px, py)
            // Averages the absolute differences of the three channels, giving 0..255 per pixel.
            sum += (abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q))) / 3.0
            n++
        }
        // n is at least one, because an inclusive range always has its first value.
        return sum / n
    }

    // Returns the worst of the four corner windows, each well away from the eyes and lips.
    private fun corners(a: Bitmap, b: Bitmap) = listOf(0.06f to 0.06f, 0.94f to 0.06f, 0.06f to 0.94f, 0.94f to 0.94f)
        .maxOf { (x, y) -> diffAt(a, b, x, y) }

    // Goes through the activity's back dispatcher on the UI thread, so the screen's own back
    // handling decides whether to ask first.
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Waits for ok while the main looper's clock moves on (the view model debounces on it). */
    private fun until(ms: Long = 20_000, ok: () -> Boolean) = rule.waitUntil(ms) {
        // Each poll moves the clock on by 100 ms, so a long wait can move it on by far more time
        // than it takes in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ok()
    }

    // Takes a fresh screenshot on every poll, and only once the Preview node exists.
    private fun waitShown(ok: (Bitmap) -> Boolean) = until { shows("Preview") && ok(shown()) }

    private fun save() {
        // Polls until the Save button's semantics no longer carry Disabled, then taps it.
        until { !rule.onNodeWithText("Save").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        tap("Save")
    }

    @Test
    fun faceRetouchChangesOnlyTheFaceComparesResetsAndAsksBeforeLeaving() {
        openBeauty()
        val original = shown()
        tap("Eye Size")
        rule.onNodeWithContentDescription("Both Eyes").assertIsEnabled()
        slide("Both Eyes", 1f)
        // A mean change above 3 at both eyes counts as the effect having arrived; corners and lips
        // must stay within 1 of the original.
        waitShown { diffAt(it, original, 0.38f, 0.42f) > 3 && diffAt(it, original, 0.62f, 0.42f) > 3 }
        assertEquals(0.0, corners(shown(), original), 1.0)
        assertEquals(0.0, diffAt(shown(), original, 0.5f, 0.65f), 1.0)
        // The tab's own reset drops its sliders.
        rule.onAllNodesWithContentDescription("Reset").fetchSemanticsNodes().indices
            .maxBy { rule.onAllNodesWithContentDescription("Reset")[it].fetchSemanticsNode().boundsInWindow.top }
            .let { rule.onAllNodesWithContentDescription("Reset")[it].performClick() }
        // With the sliders dropped, the eye window returns to within 1 of the original.
        waitShown { diffAt(it, original, 0.38f, 0.42f) < 1 }

        tap("Lips")
        slide("Intensity", 1f)
        // A narrower window of half 0.02 keeps the lips check on the lip oval itself.
        waitShown { diffAt(it, original, 0.5f, 0.65f, 0.02f) > 3 }
        assertEquals(0.0, corners(shown(), original), 1.0)
        assertEquals(0.0, diffAt(shown(), original, 0.38f, 0.42f), 1.0)

        // Held down, the image area shows the original; released, the retouched preview again.
        rule.onNodeWithContentDescription("Preview").performTouchInput { down(center) }
        // While the press lasts, the image node's description becomes Compare with original.
        until(5_000) { shows("Compare with original") }
        assertEquals(0.0, diffAt(shown("Compare with original"), original, 0.5f, 0.65f), 1.0)
        rule.onNodeWithContentDescription("Compare with original").performTouchInput { up() }
        until(5_000) { shows("Preview") }

        // Leaving with changes asks first; Cancel keeps the screen open.
        back()
        until(5_000) { has("Discard Changes?") }
        tap("Cancel")
        tap("Magic")
        // onNodeWithContentDescription needs exactly one match, so on the Magic tab only one Reset
        // node may be present.
        rule.onNodeWithContentDescription("Reset").performClick()
        until(5_000) { has("Reset All Changes?") }
        tap("Reset")
        waitShown { diffAt(it, original, 0.5f, 0.65f) < 1 }
        back()
        // After Reset All, leaving no longer asks and returns to the home card.
        until(5_000) { has("Face Retouch") }
    }

    @Test
    fun resetConfirmedWhileASliderChangeIsProcessedKeepsTheOriginal() {
        openBeauty()
        val original = shown()
        tap("Eye Size")
        slide("Both Eyes", 1f)
        // The top bar's Reset is the upper of the two (the tab's own reset sits below it).
        rule.onAllNodesWithContentDescription("Reset").fetchSemanticsNodes().indices
            .minBy { rule.onAllNodesWithContentDescription("Reset")[it].fetchSemanticsNode().boundsInWindow.top }
            .let { rule.onAllNodesWithContentDescription("Reset")[it].performClick() }
        // Plain waitUntil, not until, so the main looper's clock stays put and the slider's
        // pending change is not released yet.
        rule.waitUntil(5_000) { has("Reset All Changes?") }
        // The node is fetched now so its OnClick can be invoked directly later, without the idle
        // wait that performClick would do first.
        val confirm = rule.onNodeWithText("Reset").fetchSemanticsNode()
        // The slider's wait runs out and the effect is worked out off the main thread; Reset is
        // confirmed once that is done, before its result reaches the screen.
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofMillis(300))
        val start = System.currentTimeMillis()
        // Busy-waits in real time, up to 10 s, until the main looper has work queued again, that
        // is, until the background result has been posted back.
        while (main.isIdle && System.currentTimeMillis() - start < 10_000) Thread.sleep(10)
        // Confirms Reset while that posted result is still unhandled.
        confirm.config[SemanticsActions.OnClick].action!!()
        // The eye effect does not come back.
        assertTrue(runCatching { until(3_000) { shows("Preview") && diffAt(shown(), original, 0.38f, 0.42f) > 3 } }.isFailure)
    }

    @Test
    fun magicRetouchRunsOnlineAndItsResultIsTheNewBase() {
        AppHarness.server
        openBeauty()
        val original = shown()
        tap("Upload and Process")
        // Exactly one record, a successful retouch, must be stored.
        until(30_000) { AppHarness.records() == listOf("RETOUCH:SUCCESS") }
        // The upload's JSON parameters must carry type 3.
        assertEquals(3, JSONObject(AppHarness.server.lastUploadParams()).getInt("type"))
        // The online result changes the corners too, unlike the offline sliders.
        waitShown { corners(it, original) > 2 }
        // A slider then works on the online result, and no credit was taken.
        val retouched = shown()
        tap("Eye Size")
        slide("Both Eyes", 1f)
        waitShown { diffAt(it, retouched, 0.38f, 0.42f) > 3 }
        assertEquals(0.0, corners(shown(), retouched), 1.0)
        // Still 10 credits, the value a save is seen to lower to 9.
        assertEquals(10, credits)
    }

    @Test
    fun leavingWhileMagicRetouchRunsAsksAndEndNowGoesBack() {
        // The server keeps the job pending for 1000 polls; the finally block sets it back to 1 for
        // later tests.
        AppHarness.server.setPendingPolls(1000)
        try {
            openBeauty()
            tap("Upload and Process")
            until(30_000) { has("Retouching in progress…") && AppHarness.records() == listOf("RETOUCH:PROCESSING") }
            back()
            until(5_000) { has("Leave This Page?") }
            tap("End Now")
            until(5_000) { has("Face Retouch") }
            // Leaving with End Now records nothing beyond the processing entry.
            assertEquals(listOf("RETOUCH:PROCESSING"), AppHarness.records())
        } finally {
            AppHarness.server.setPendingPolls(1)
        }
    }

    @Test
    fun saveStoresTheFullSizeRetouchForACreditAndAsksWithoutOne() {
        openBeauty()
        val resolver = shadowOf(context.contentResolver)
        // With the next id at 0, the save's insert is expected at the URI ending in /1, whose
        // output stream is registered below so the written file can be read back.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        val original = shown()
        tap("Eye Size")
        slide("Both Eyes", 1f)
        waitShown { diffAt(it, original, 0.38f, 0.42f) > 3 }
        save()
        // A save costs one credit: 10 becomes 9.
        until { has("Image saved to Photos") && credits == 9 }
        val saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        // The file has the picked image's full 300x300 size, not the on-screen preview size.
        assertEquals(300 to 300, saved.width to saved.height)
        // Pixel (5, 5) is plain skin, untouched by the eye effect.
        assertEquals(skinColor, saved.getPixel(5, 5))

        runBlocking { CreditsManager(context).setCredits(0) }
        save()
        until(5_000) { has("No Credits Available") }
        // Still a single insert: the save without credits wrote nothing.
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun cropFromTheTopBarReloadsOnTheCroppedImage() {
        // A 300x200 image, so a square crop must give 200x200.
        openBeauty(300, 200)
        val resolver = shadowOf(context.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        rule.onNodeWithContentDescription("Crop").performClick()
        until(5_000) { has("Square") }
        tap("Square")
        rule.onNodeWithContentDescription("Done").performClick()
        // Reloaded, the image area shows a square image (rows as many as columns).
        until { !has("Square") && shows("Preview") && shownRows() >= shownColumns() - 2 }
        save()
        until { has("Image saved to Photos") }
        val saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        assertTrue(saved.width == 200 && saved.height == 200)
    }
}
