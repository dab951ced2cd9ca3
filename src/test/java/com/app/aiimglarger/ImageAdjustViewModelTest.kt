/*
 * Checks ImageAdjustViewModel's rules directly, on an instance taken from a real MainActivity's
 * ViewModelProvider so it carries the app's dependencies. Each test loads a generated 300×200
 * image, waits for originalImage and the Idle state, then changes parameters, presets or LUTs and
 * inspects the exposed state. Processing runs off the main thread, while results and debounced
 * updates come back through the main looper. The helpers therefore advance the shadowed looper's
 * clock and also sleep in real time.
 */
package com.app.aiimglarger

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.app.aiimglarger.data.model.AdjustCategory
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.presentation.adjust.ImageAdjustViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The adjust rules of ImageAdjustViewModel, built by the app's Hilt graph through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageAdjustViewModelTest {
    private lateinit var vm: ImageAdjustViewModel
    private lateinit var activity: MainActivity

    @Before
    fun viewModel() {
        AppHarness.resetAppState()
        // setup() takes the activity through creation to resumed, so its injection and
        // viewModelStore exist before the view model is requested.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[ImageAdjustViewModel::class.java]
    }

    @After
    fun firstStart() = AppHarness.resetAppState()

    /**
     * Polls for up to 20 s of wall time, then check throws IllegalStateException. Each round moves
     * the looper 50 ms ahead and sleeps 5 ms, so background threads get time to post back.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Waits until every pending debounce and processing run is over: the preview stops changing. */
    private fun settled() {
        // Returns only when two consecutive rounds, 400 ms of looper time and 100 ms of real time
        // apart, see the same preview object (by identity, not by pixels), a Success state and no
        // adjustment running.
        var last: Any? = null
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(100)
            val now = vm.previewImage.value
            (now === last && vm.state.value is ImageAdjustState.Success && !vm.isAdjusting.value).also { last = now }
        }
    }

    @Test
    fun categoryResetClearsExactlyItsFieldsAndResetAllClearsEverything() {
        vm.loadImage(AppHarness.imageUri(300, 200))
        // Idle here means loading has finished and no adjustment has yet produced Success.
        until { vm.originalImage.value != null && vm.state.value == ImageAdjustState.Idle }
        // Seventeen values in constructor order, all non-zero, so any field a reset clears shows
        // up in the comparison.
        val all = ImageAdjustParameters(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f)
        vm.updateParameter { all }
        // LIGHT covers exactly exposure, contrast, highlights, shadows, blacks and whites.
        vm.resetCategory(AdjustCategory.LIGHT)
        val noLight = all.copy(exposure = 0f, contrast = 0f, highlights = 0f, shadows = 0f, blacks = 0f, whites = 0f)
        assertEquals(noLight, vm.parameters.value)
        // COLOR covers exactly temperature, tint, saturation, vibrance and hueShift.
        vm.resetCategory(AdjustCategory.COLOR)
        val noColor = noLight.copy(temperature = 0f, tint = 0f, saturation = 0f, vibrance = 0f, hueShift = 0f)
        assertEquals(noColor, vm.parameters.value)
        // PRESET clears no field of the parameters.
        vm.resetCategory(AdjustCategory.PRESET)
        assertEquals(noColor, vm.parameters.value)
        // DETAIL clears the remaining fields, which leaves the defaults.
        vm.resetCategory(AdjustCategory.DETAIL)
        assertEquals(ImageAdjustParameters(), vm.parameters.value)

        vm.updateParameter { all }
        vm.applyLUT(vm.getAllLUTs().first())
        vm.applyPreset(vm.getAllPresets().first())
        settled()
        // A real adjustment produced a new bitmap.
        assertTrue(vm.previewImage.value !== vm.originalImage.value)
        vm.resetAll()
        assertEquals(ImageAdjustParameters(), vm.parameters.value)
        assertNull(vm.selectedLUT.value)
        assertNull(vm.selectedPreset.value)
        // resetAll points the preview back at the very original object instead of reprocessing.
        assertSame(vm.originalImage.value, vm.previewImage.value)
    }

    @Test
    fun presetIntensityRescalesOnlyItsOwnFieldsAndLutIntensityFollowsTheSlider() {
        vm.loadImage(AppHarness.imageUri(300, 200))
        until { vm.originalImage.value != null && vm.state.value == ImageAdjustState.Idle }
        // Vignette lies outside Bright's fields and must survive; exposure 0.9 must be replaced by
        // the preset's value.
        vm.updateParameter { it.copy(vignette = 0.5f, exposure = 0.9f) }
        val bright = vm.getAllPresets().first { it.id == "bright" } // exposure 0.2, shadows 0.2, highlights -0.1
        vm.applyPreset(bright)
        fun preset(intensity: Float) = ImageAdjustParameters(exposure = 0.2f * intensity, shadows = 0.2f * intensity,
            highlights = -0.1f * intensity, vignette = 0.5f)
        // First use applies intensity 0.7: exposure and shadows become 0.14, highlights −0.07, and
        // vignette stays 0.5.
        assertEquals(preset(0.7f), vm.parameters.value)
        // Tapping the chosen preset again opens its slider; intensities replace, never compound.
        vm.applyPreset(bright)
        assertTrue(vm.showPresetIntensity.value)
        vm.updatePresetIntensity(0.35f)
        vm.updatePresetIntensity(1f)
        // 0.35 followed by 1 gives exposure 0.2, not 0.2 × 0.35 × 1 = 0.07.
        assertEquals(preset(1f), vm.parameters.value)
        settled()

        val noLut = vm.previewImage.value!!
        val warm = vm.getAllLUTs().first { it.id == "lut_warm" }
        vm.applyLUT(warm)
        settled()
        // sameAs compares pixels, so a LUT must change at least one pixel.
        assertFalse(vm.previewImage.value!!.sameAs(noLut))
        // Tapping the chosen LUT again opens its slider; at 0 the LUT leaves the adjusted image as is.
        vm.applyLUT(warm)
        assertTrue(vm.showLUTIntensity.value)
        vm.updateLUTIntensity(0f)
        settled()
        assertEquals(0f, vm.currentLUTIntensity.value)
        assertTrue(vm.showLUTIntensity.value)
        // At LUT intensity 0 the preview matches the pre-LUT image pixel for pixel, while the
        // slider stays open.
        assertTrue(vm.previewImage.value!!.sameAs(noLut))
    }

    @Test
    fun leavingWhileAnAdjustmentRunsReleasesTheImagesOnlyOnceItHasEnded() {
        vm.loadImage(AppHarness.imageUri(300, 200))
        until { vm.originalImage.value != null && vm.state.value == ImageAdjustState.Idle }
        val original = vm.originalImage.value!!
        // The adjustment runs on a background thread; its result comes back through the main looper.
        vm.applyAdjustments()
        // Clearing the store clears the view model while the background adjustment is still
        // running.
        activity.viewModelStore.clear()
        // The bitmaps are not recycled at once, because the running job still uses them.
        assertFalse(original.isRecycled)
        // Recycled once the job's result has come back through the main looper.
        until { original.isRecycled }
    }
}
