package com.app.aiimglarger

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.app.aiimglarger.presentation.components.CropScreen
import com.app.aiimglarger.presentation.components.cropEdgesAt
import com.app.aiimglarger.presentation.components.cropRatioItems
import com.app.aiimglarger.presentation.components.cropRectFor
import com.app.aiimglarger.presentation.components.dragCropRect
import com.app.aiimglarger.presentation.components.flipBitmap
import com.app.aiimglarger.presentation.components.rotateBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CropTest {
    private val rule = createComposeRule()

    /** The test activity is not in the app's manifest (no manifest merger here): register it. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(AppHarness.context.packageManager)
                    .addActivityIfNotPresent(ComponentName(AppHarness.context, ComponentActivity::class.java))
                AppHarness.clearFileProviderRoots()
                base.evaluate()
            }
        }
    }.around(rule)

    private fun ratio(label: String) = cropRatioItems.first { it.numericLabel == label }

    @Test
    fun cropRectIsTheLargestCentredRectOfTheRatio() {
        val (free, original, square) = cropRatioItems
        assertEquals(Rect(0f, 0f, 300f, 200f), cropRectFor(free, 300, 200))
        assertEquals(Rect(0f, 0f, 300f, 200f), cropRectFor(original, 300, 200))
        assertEquals(Rect(50f, 0f, 250f, 200f), cropRectFor(square, 300, 200))
        assertEquals(Rect(0f, 50f, 200f, 250f), cropRectFor(square, 200, 300))
        assertEquals(Rect(75f, 0f, 225f, 200f), cropRectFor(ratio("3:4"), 300, 200))
        assertEquals(Rect(0f, 16f, 300f, 184f), cropRectFor(ratio("16:9"), 300, 200))
    }

    @Test
    fun dragResizesFreeEdgesAndMovesFixedRectsInsideTheImage() {
        val whole = Rect(0f, 0f, 300f, 200f)
        val corner = cropEdgesAt(whole, Offset(295f, 198f), slop = 10f, free = true)
        assertTrue(corner.right && corner.bottom && !corner.left && !corner.top)
        assertEquals(Rect(0f, 0f, 250f, 160f), dragCropRect(whole, corner, -50f, -40f, 300, 200, 10f))
        // An edge stops at the image border and at the minimum size from the opposite edge.
        assertEquals(Rect(0f, 0f, 300f, 200f), dragCropRect(whole, corner, 80f, 80f, 300, 200, 10f))
        assertEquals(Rect(0f, 0f, 10f, 200f), dragCropRect(whole, corner.copy(bottom = false), -400f, 0f, 300, 200, 10f))
        // A fixed ratio never resizes: the square moves, and stops at the border.
        val square = Rect(50f, 0f, 250f, 200f)
        val edges = cropEdgesAt(square, Offset(250f, 100f), slop = 10f, free = false)
        assertTrue(edges.none)
        assertEquals(Rect(100f, 0f, 300f, 200f), dragCropRect(square, edges, 90f, 30f, 300, 200, 10f))
    }

    @Test
    fun rotateAndFlipPutPixelsWhereTheyBelong() {
        val src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            setPixel(0, 0, Color.RED)
            setPixel(299, 0, Color.GREEN)
        }
        val left = rotateBitmap(src, -90f)
        assertEquals(200 to 300, left.width to left.height)
        assertEquals(Color.GREEN, left.getPixel(0, 0))
        assertEquals(Color.RED, left.getPixel(0, 299))
        val right = rotateBitmap(src, 90f)
        assertEquals(200 to 300, right.width to right.height)
        assertEquals(Color.RED, right.getPixel(199, 0))
        assertEquals(Color.GREEN, right.getPixel(199, 299))
        val h = flipBitmap(src, horizontal = true)
        assertEquals(Color.RED, h.getPixel(299, 0))
        assertEquals(Color.GREEN, h.getPixel(0, 0))
        val v = flipBitmap(src, horizontal = false)
        assertEquals(300 to 200, v.width to v.height)
        assertEquals(Color.RED, v.getPixel(0, 199))
        assertEquals(Color.BLUE, v.getPixel(0, 0))
    }

    @Test
    fun squareCropConfirmedGivesA200x200Image() {
        var cropped: Uri? = null
        rule.setContent { CropScreen(AppHarness.imageUri(300, 200), onCropped = { cropped = it }, onDismiss = {}) }
        rule.waitUntil(5_000) { AppHarness.texts(rule).contains("Square") }
        rule.onNodeWithText("Square").performClick()
        rule.onNodeWithContentDescription("Done").performClick()
        rule.waitUntil(5_000) { cropped != null }
        val image = AppHarness.context.contentResolver.openInputStream(cropped!!)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(200 to 200, image.width to image.height)
        // The square is centred: its middle is the yellow middle of the picked image.
        val middle = image.getPixel(100, 100)
        assertTrue(Color.red(middle) > 220 && Color.green(middle) > 220 && Color.blue(middle) < 40)
    }

    @Test
    fun closingAfterAChangeAsksFirst() {
        var dismissed = 0
        rule.setContent { CropScreen(AppHarness.imageUri(300, 200), onCropped = {}, onDismiss = { dismissed++ }) }
        rule.waitUntil(5_000) { AppHarness.texts(rule).contains("Rotate") }
        rule.onNodeWithContentDescription("Cancel").performClick()
        assertEquals(1, dismissed)
        rule.onNodeWithText("Rotate").performClick()
        rule.onNodeWithText("Rotate Left").performClick()
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.onNodeWithText("Discard crop changes?").assertExists()
        rule.onNodeWithText("Keep Editing").performClick()
        assertFalse(AppHarness.texts(rule).contains("Discard crop changes?"))
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.onNodeWithText("Discard").performClick()
        assertEquals(2, dismissed)
    }
}
