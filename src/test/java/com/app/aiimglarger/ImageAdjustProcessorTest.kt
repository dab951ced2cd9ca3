/*
 * Tests the image adjustment code directly, outside any screen. It covers ImageAdjustProcessor's
 * parameters and LUT mapping on a small synthetic image, the shipped presets and LUTs, and the
 * helper that loads bitmaps from a uri and saves them to the gallery. Instances come from the
 * _Factory.newInstance methods with the harness context. The parameter tests compare whole pixel
 * arrays before and after, and use luminance and chroma measures to show that each parameter moves
 * the image its own way and that neutral parameters change nothing.
 */
package com.app.aiimglarger

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor_Factory
import com.app.aiimglarger.domain.service.FilterPresetManager_Factory
import com.app.aiimglarger.domain.service.LUT3DData
import com.app.aiimglarger.domain.service.LUTManager_Factory
import com.app.aiimglarger.util.ImageUtilsHelper_Factory
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageAdjustProcessorTest {
    private val context get() = AppHarness.context
    private val processor by lazy { ImageAdjustProcessor_Factory.newInstance(context) }

    /** 48x48: a dark-to-bright ramp, warm on top and cool below, with a +-12 checker for detail. */
    private fun testImage(): Bitmap {
        val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        for (y in 0 until 48) for (x in 0 until 48) {
            // base runs from 20 at x=0 to 235 at x=47, then ±12 by checker parity. For row 0, x=0
            // gives 32, and x=1 gives 20+4-12=12.
            val base = 20 + x * 215 / 47 + if ((x + y) % 2 == 0) 12 else -12
            val tone = if (y < 24) 30 else -30
            // The top half gets red +30 and blue -30, the bottom half the reverse, with each
            // channel clamped to 0..255.
            bmp.setPixel(x, y, Color.rgb((base + tone).coerceIn(0, 255), base.coerceIn(0, 255), (base - tone).coerceIn(0, 255)))
        }
        return bmp
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    /**
     * Luminance with the Rec. 601 weights, from 0 to 255.
     */
    private fun lum(p: Int) = 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p)
    private fun adjust(b: Bitmap, p: ImageAdjustParameters) = runBlocking { processor.applyAdjustments(b, p) }

    @Test
    fun everyParameterMovesPixelsItsOwnWayAndZeroChangesNothing() {
        val src = testImage()
        val orig = pixels(src)
        // The bright set is luminance above 170 and the dark set below 80; highlights, whites,
        // shadows and blacks are measured only on these sets.
        val bright = orig.indices.filter { lum(orig[it]) > 170 }
        val dark = orig.indices.filter { lum(orig[it]) < 80 }
        // The four 6x6 corner blocks, x and y in 0..5 or 42..47, where a vignette shows.
        val corners = orig.indices.filter { val x = it % 48; val y = it / 48; (x < 6 || x > 41) && (y < 6 || y > 41) }
        fun mean(px: IntArray, idx: List<Int> = px.indices.toList(), f: (Int) -> Double) = idx.sumOf { f(px[it]) } / idx.size
        val meanLum = { px: IntArray -> mean(px) { lum(it) } }
        // spread is the standard deviation of luminance, rough sums horizontal neighbour
        // differences without crossing a row end, and chroma is the mean channel range.
        val spread = { px: IntArray -> val m = meanLum(px); sqrt(mean(px) { (lum(it) - m) * (lum(it) - m) }) }
        val rough = { px: IntArray -> px.indices.filter { it % 48 < 47 }.sumOf { abs(lum(px[it]) - lum(px[it + 1])) } }
        val chroma = { px: IntArray -> mean(px) { (maxOf(Color.red(it), Color.green(it), Color.blue(it)) - minOf(Color.red(it), Color.green(it), Color.blue(it))).toDouble() } }
        // name, parameters at +-0.5, metric, direction the metric moves for a positive value
        val rules = listOf<Triple<String, (Float) -> ImageAdjustParameters, Pair<(IntArray) -> Double, Int>>>(
            Triple("exposure", { v -> ImageAdjustParameters(exposure = v) }, meanLum to 1),
            Triple("contrast", { v -> ImageAdjustParameters(contrast = v) }, spread to 1),
            Triple("highlights", { v -> ImageAdjustParameters(highlights = v) }, { px: IntArray -> mean(px, bright) { lum(it) } } to 1),
            Triple("shadows", { v -> ImageAdjustParameters(shadows = v) }, { px: IntArray -> mean(px, dark) { lum(it) } } to 1),
            Triple("whites", { v -> ImageAdjustParameters(whites = v) }, { px: IntArray -> mean(px, bright) { lum(it) } } to 1),
            Triple("blacks", { v -> ImageAdjustParameters(blacks = v) }, { px: IntArray -> mean(px, dark) { lum(it) } } to 1),
            Triple("temperature", { v -> ImageAdjustParameters(temperature = v) }, { px: IntArray -> mean(px) { (Color.red(it) - Color.blue(it)).toDouble() } } to 1),
            Triple("tint", { v -> ImageAdjustParameters(tint = v) }, { px: IntArray -> mean(px) { Color.green(it) - (Color.red(it) + Color.blue(it)) / 2.0 } } to -1),
            Triple("saturation", { v -> ImageAdjustParameters(saturation = v) }, chroma to 1),
            Triple("vibrance", { v -> ImageAdjustParameters(vibrance = v) }, chroma to 1),
            Triple("sharpen", { v -> ImageAdjustParameters(sharpen = v) }, rough to 1),
            Triple("clarity", { v -> ImageAdjustParameters(clarity = v) }, rough to 1),
            Triple("noiseReduction", { v -> ImageAdjustParameters(noiseReduction = v) }, rough to -1),
            Triple("dehaze", { v -> ImageAdjustParameters(dehaze = v) }, meanLum to -1),
            Triple("fade", { v -> ImageAdjustParameters(fade = v) }, spread to -1),
            Triple("vignette", { v -> ImageAdjustParameters(vignette = v) }, { px: IntArray -> mean(px, corners) { lum(it) } } to 1)
        )
        // Each value must move its metric by more than 0.5 in its direction at +0.5, and by more
        // than 0.5 the other way at -0.5. For example, tint has direction -1, so a positive tint
        // must lower the green excess.
        for ((name, params, rule) in rules) {
            val (metric, dir) = rule
            val base = metric(orig)
            val up = metric(pixels(adjust(src, params(0.5f))))
            val down = metric(pixels(adjust(src, params(-0.5f))))
            assertTrue("$name +0.5: $base -> $up", (up - base) * dir > 0.5)
            assertTrue("$name -0.5: $base -> $down", (down - base) * dir < -0.5)
        }
        // Hue turns both ways by about 0.1 * 180 degrees on the warm half.
        fun hue(p: Int) = FloatArray(3).also { Color.colorToHSV(p, it) }[0]
        // Pixel (30, 10), in the warm top half.
        val at = 10 * 48 + 30
        val hueUp = hue(pixels(adjust(src, ImageAdjustParameters(hueShift = 0.1f)))[at]) - hue(orig[at])
        val hueDown = hue(pixels(adjust(src, ImageAdjustParameters(hueShift = -0.1f)))[at]) - hue(orig[at])
        // 0.1 of 180 degrees is 18 degrees; anything from 8 to 30 degrees is accepted, as long as
        // the two shifts have opposite signs.
        assertTrue("hue $hueUp / $hueDown", abs(hueUp) in 8f..30f && abs(hueDown) in 8f..30f && hueUp * hueDown < 0)

        // Neutral and reset parameters leave every pixel; each group is exact at zero.
        val moved = ImageAdjustParameters(exposure = 0.3f, saturation = 0.4f, vignette = -0.5f)
        // Both reset() and scaleBy(0f) must return an image equal to the original, pixel for
        // pixel.
        assertArrayEquals(orig, pixels(adjust(src, moved.reset())))
        assertArrayEquals(orig, pixels(adjust(src, moved.scaleBy(0f))))
        val zero = ImageAdjustParameters()
        // The light and detail passes get mutable copies while the colour pass gets src itself;
        // the last check confirms src kept its pixels.
        assertArrayEquals(orig, pixels(processor.applyLightAdjustments(src.copy(Bitmap.Config.ARGB_8888, true), zero)))
        assertArrayEquals(orig, pixels(processor.applyColorAdjustments(src, zero)))
        assertArrayEquals(orig, pixels(processor.applyDetailAdjustments(src.copy(Bitmap.Config.ARGB_8888, true), zero)))
        assertArrayEquals("input untouched", orig, pixels(src))
    }

    @Test
    fun lutInterpolatesTrilinearlyAndBlendsByIntensity() {
        val src = testImage()
        // Size 5 with red fastest: index i maps to red i%5, green i/5%5 and blue i/25, each
        // divided by 4, so every node maps to itself.
        val identity = LUT3DData(5, Array(125) { i -> floatArrayOf(i % 5 / 4f, i / 5 % 5 / 4f, i / 25 / 4f) })
        assertArrayEquals(pixels(src), pixels(processor.applyLUT(src, identity, 1f)))
        // Nodes of out = (r^2, g, 1 - b) at size 3: between nodes red is linear, so r = 0.25 gives 0.125.
        val curve = LUT3DData(3, Array(27) { i -> floatArrayOf((i % 3 / 2f).let { it * it }, i / 3 % 3 / 2f, 1f - i / 9 / 2f) })
        val one = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.rgb(64, 102, 204)) }
        fun mapped(intensity: Float) = processor.applyLUT(one, curve, intensity).getPixel(0, 0).let { intArrayOf(Color.red(it), Color.green(it), Color.blue(it)) }
        assertArrayEquals(intArrayOf(64, 102, 204), mapped(0f))
        assertArrayEquals(intArrayOf(32, 102, 51), mapped(1f))
        // At intensity 0.5 the output is the midpoint of the original and the mapped value:
        // (64+32)/2=48 and (204+51)/2=127.5, which rounds to 128.
        assertArrayEquals(intArrayOf(48, 102, 128), mapped(0.5f))
    }

    @Test
    fun shippedPresetsAndLutsLoadAndApply() {
        val presets = FilterPresetManager_Factory.newInstance(context)
        // The categories must equal every FilterCategory value, in declaration order.
        assertEquals(FilterCategory.values().toList(), presets.getAvailableCategories())
        val src = testImage()
        val orig = pixels(src)
        for (preset in presets.getAllPresets()) {
            val params = presets.applyPreset(preset, preset.defaultIntensity, ImageAdjustParameters())
            // Each preset at its default intensity must produce some adjustment and change at
            // least one pixel.
            assertTrue(preset.id, params.hasAnyAdjustments() && !pixels(adjust(src, params)).contentEquals(orig))
        }
        val luts = LUTManager_Factory.newInstance(context)
        assertTrue(luts.allLUTs.size >= 4)
        for (lut in luts.allLUTs) {
            val viaManager = luts.applyLUT(src, lut, 0.8f)
            val viaProcessor = runBlocking { processor.applyAdjustments(src, ImageAdjustParameters(), lut, 0.8f) }
            assertTrue(lut.id, viaManager !== src && !pixels(viaProcessor).contentEquals(orig))
            // Both trilinear implementations agree to rounding.
            val a = pixels(viaManager); val b = pixels(viaProcessor)
            // Compares the blue, green and red bytes (shifts 0, 8 and 16) within 1; alpha is not
            // compared.
            assertTrue(lut.id, a.indices.all { i -> (0..2).all { abs(((a[i] shr 8 * it) and 0xFF) - ((b[i] shr 8 * it) and 0xFF)) <= 1 } })
        }
        val mono = runBlocking { processor.applyAdjustments(src, ImageAdjustParameters(), luts.getLUT("lut_mono"), 1f) }
        // The mono LUT at full intensity leaves every pixel grey.
        assertTrue(pixels(mono).all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
    }

    @Test
    fun loadsScaledFromUriAndSavesToGallery() = runBlocking {
        val utils = ImageUtilsHelper_Factory.newInstance(context)
        // A limit of 120 scales 300x200 to 120x80, keeping the 3:2 ratio.
        val loaded = utils.loadBitmapFromUri(AppHarness.imageUri(300, 200), 120)!!
        assertEquals(120 to 80, loaded.width to loaded.height)
        assertEquals(Color.YELLOW, loaded.getPixel(60, 40))
        val (preview, export) = utils.createPreviewAndExportBitmaps(loaded, 60)
        // The preview and the export are different bitmaps; the preview is 60 wide and the export
        // 40 tall.
        assertTrue(preview !== export && preview.width == 60 && export.height == 40)
        // The overload that takes a context and no limit loads the full 300-pixel width.
        assertEquals(300, utils.loadBitmapFromUri(context, AppHarness.imageUri(300, 200))!!.width)
        assertNotNull(utils.saveBitmapToGallery(preview, "Adjusted_"))
        val row = shadowOf(context.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        // The saved file name is "Adjusted_" followed by digits and ".png".
        assertTrue(row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("Adjusted_\\d+\\.png")))
        utils.clearCache(context)
    }
}
