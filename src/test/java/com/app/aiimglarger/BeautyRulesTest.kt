/*
 * Checks the offline beauty processor on a 200x200 drawn face, with no screen involved. Each test
 * paints skin colour and drawFace into a bitmap, asks the face detection service for its single
 * fallback face, and runs applyBeautyEffects on the source and that face. It then compares the
 * result with the source pixel by pixel. changed() turns every differing pixel into (x, y)
 * fractions, and near() tests those points against circles around the landmark positions. Native
 * graphics mode makes the drawing and the effects produce real pixels to compare.
 */
package com.app.aiimglarger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData
import com.app.aiimglarger.domain.processor.BeautyProcessorNew_Factory
import com.app.aiimglarger.domain.service.FaceDetectionService_Factory
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The face the beauty screen works on and the limits of the offline effects. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeautyRulesTest {
    private val context get() = AppHarness.context
    /**
     * Built on first use, once per test instance, from the generated factory and the harness
     * context.
     */
    private val processor by lazy { BeautyProcessorNew_Factory.newInstance(context) }

    private fun face(): Bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also {
        it.eraseColor(skinColor)
        drawFace(Canvas(it))
    }

    /**
     * Runs detection synchronously; single() fails the test unless exactly one face comes back.
     */
    private fun fallbackFace(bitmap: Bitmap): FaceData =
        runBlocking { FaceDetectionService_Factory.newInstance(context).detectFaces(bitmap) }.single()

    private fun apply(bitmap: Bitmap, parameters: BeautyParameters, faceData: FaceData) =
        runBlocking { processor.applyBeautyEffects(bitmap, parameters, faceData) }

    /** The pixels that differ between two images, as (x, y) fractions of the side. */
    private fun changed(a: Bitmap, b: Bitmap): List<PointF> = (0 until a.height).flatMap { y ->
        (0 until a.width).filter { x -> a.getPixel(x, y) != b.getPixel(x, y) }.map { x -> PointF(x / 200f, y / 200f) }
    }

    /**
     * Compares squared distances, so no square root is needed: for (0.45, 0.42) against the eye at
     * (0.38, 0.42) with r 0.1, 0.0049 ≤ 0.01 holds.
     */
    private fun near(p: PointF, x: Float, y: Float, r: Float) = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) <= r * r

    @Test
    fun withNoFaceFoundTheFallbackFaceHasEyesAndLipsButNoContour() {
        val faceData = fallbackFace(face())
        assertEquals(0.7f, faceData.confidence)
        val landmarks = faceData.landmarks
        assertEquals(0.38f to 0.42f, landmarks.leftEyeCenter!!.let { it.x to it.y })
        assertEquals(0.62f to 0.42f, landmarks.rightEyeCenter!!.let { it.x to it.y })
        // The lips centre is compared with a tolerance, while the eye centres above must match
        // exactly.
        assertEquals(0.5f, landmarks.lipsCenter!!.x, 1e-4f)
        assertEquals(0.65f, landmarks.lipsCenter!!.y, 1e-4f)
        assertNull(landmarks.faceContour)
    }

    @Test
    fun slidersAtZeroChangeNothingAndEachEffectStaysInItsRegion() {
        val src = face()
        val faceData = fallbackFace(src)
        // Default BeautyParameters leave every slider at zero, so the output must equal the source
        // pixel for pixel.
        assertTrue(changed(src, apply(src, BeautyParameters(), faceData)).isEmpty())

        // Eye size warps within a small radius of each eye; the left eye alone leaves the right.
        val eyes = changed(src, apply(src, BeautyParameters(eyeEnlargement = 1f), faceData))
        // A radius of 0.1 is 20 pixels on this 200-pixel side; both eyes must show some change.
        assertTrue(eyes.any { near(it, 0.38f, 0.42f, 0.1f) } && eyes.any { near(it, 0.62f, 0.42f, 0.1f) })
        assertTrue(eyes.all { near(it, 0.38f, 0.42f, 0.1f) || near(it, 0.62f, 0.42f, 0.1f) })
        val left = changed(src, apply(src, BeautyParameters(leftEyeSize = 1f), faceData))
        assertTrue(left.isNotEmpty() && left.all { near(it, 0.38f, 0.42f, 0.1f) })

        // Lip colour stays within the lips' box.
        val lips = changed(src, apply(src, BeautyParameters(lipColorIntensity = 1f), faceData))
        // The box spans pixels 80..120 by 120..140, which holds the drawn lip oval at 84..116 by
        // 124..136.
        assertTrue(lips.isNotEmpty() && lips.all { it.x in 0.4f..0.6f && it.y in 0.6f..0.7f })
    }

    @Test
    fun skinEffectsNeedTheFaceContourAndStayInsideIt() {
        val src = face()
        val fallback = fallbackFace(src)
        val brighter = BeautyParameters(skinBrightening = 1f)
        // The fallback face has no contour, so brightening at full strength changes nothing.
        assertTrue(changed(src, apply(src, brighter, fallback)).isEmpty())

        // A detected face brings its contour: an oval of radius 0.25 around the centre.
        val contour = (0 until 36).map { i -> PointF(0.5f + 0.25f * cos(i * Math.PI / 18).toFloat(), 0.5f + 0.25f * sin(i * Math.PI / 18).toFloat()) }
        // The copy keeps the fallback eyes, lips and confidence and only adds the contour.
        val detected = fallback.copy(landmarks = fallback.landmarks.copy(faceContour = contour))
        val out = apply(src, brighter, detected)
        val skin = changed(src, out)
        // Pixel (100, 130) is 30 pixels below the centre, inside the 50-pixel oval, on plain skin
        // between the eyes and lips; brightening must raise its red or green.
        assertTrue(Color.red(out.getPixel(100, 130)) > Color.red(src.getPixel(100, 130)) ||
            Color.green(out.getPixel(100, 130)) > Color.green(src.getPixel(100, 130)))
        // Points within 20 pixels of the two corners lie outside the oval and must stay untouched.
        assertTrue(skin.none { near(it, 0f, 0f, 0.1f) || near(it, 1f, 1f, 0.1f) })
    }
}
