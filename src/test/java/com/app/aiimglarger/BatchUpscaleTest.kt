/*
 * Drives the batch upscale flow end to end through MainActivity. Picks are answered through
 * AppHarness, and Pro comes from a purchase set on BillingStandIn. Results are checked on screen,
 * in toasts, in log lines and in the bytes written to the content resolver. Several tests stop a
 * run at a chosen point: some register content Uris whose stream suppliers block on latches, and
 * others wrap ShadowLog's stream to catch the line a CPU retry logs.
 */
package com.app.aiimglarger

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.services.NCNNImageProcessor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class BatchUpscaleTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resetting after each test as well keeps one test's stored state and purchase from reaching
     * the next.
     */
    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    private val context: Context get() = AppHarness.context
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun has(text: String) = count(text) > 0
    private fun waitFor(text: String, timeoutMs: Long = 30_000) = rule.waitUntil(timeoutMs) { has(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * True if a toast with this text was shown at any point, not only if it is the latest.
     */
    private fun toasted(text: String) = ShadowToast.showedToast(text)

    /** Toasts and the saves' pauses run on the main looper: let it run, with its clock. */
    private fun waitForToast(text: String) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); toasted(text) }
    /**
     * Reads only the image header, which gives the width and height of the written bytes without
     * decoding any pixels.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { it.outWidth to it.outHeight }

    private fun pick(vararg uris: Uri) {
        // Idling first lets the picker request be started before it is answered. Idling afterwards
        // lets the result reach the screen.
        rule.waitForIdle()
        AppHarness.answerPicker(rule.activity, *uris)
        rule.waitForIdle()
    }

    /** The main screen's batch card, answered with these picks. */
    private fun openBatch(vararg uris: Uri) {
        tap("Batch Upscale")
        pick(*uris)
        waitFor("Start Processing")
    }

    /** Unpaid, Start asks for Pro; the test's own purchase is then synced by the purchase screen. */
    private fun becomePro() {
        tap("Start Processing")
        waitFor("Pro Feature")
        // The purchase is set before Upgrade is tapped, so the purchase screen finds it when it
        // syncs and shows Pro Member.
        BillingStandIn.setPurchase(BillingManager.LIFETIME_PURCHASE, BillingClient.ProductType.INAPP)
        tap("Upgrade")
        waitFor("Pro Member")
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Start Processing")
    }

    @Test
    fun unpaidStartAsksForProThenEachImageIsEnlargedAtItsScaleAndSaveAllSavesThem() {
        openBatch(*(1..3).map { AppHarness.imageUri(300, 200, "batch_$it.png") }.toTypedArray())
        // Each 300x200 pick shows its size at the default 4x, which is 1200x800.
        assertEquals(3, count("300x200 → 1200x800"))
        becomePro()
        // Clicking the second node labelled 2x changes exactly one item, as the next line checks.
        rule.onAllNodesWithText("2x")[1].performClick()
        assertEquals(1, count("300x200 → 600x400"))
        tap("Start Processing")
        rule.waitUntil(20_000) { count("Completed") == 3 }

        // Unsaved results: leaving asks first.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Discard Batch?")
        tap("Cancel")
        val resolver = shadowOf(context.contentResolver)
        // Starting the ids at 0 gives the three inserts ids 1 to 3, matching the Uris whose output
        // streams are registered below.
        resolver.setNextDatabaseIdForInserts(0)
        val written = (1..3).map { id ->
            ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/$id"), it) }
        }
        tap("Save to Album")
        waitForToast("All images saved to album")
        assertEquals(3, resolver.insertStatements.size)
        // The results come in item order, and only the middle item was set to 2x.
        assertEquals(listOf(1200 to 800, 600 to 400, 1200 to 800), written.map { size(it.toByteArray()) })
        rule.waitUntil(20_000) { count("Saved") == 3 }
        // All saved: back leaves at once.
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Enlarge & Upscale")
    }

    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    fun imagesOver2048PxAreRefusedAndABatchHoldsTenImages() {
        // The 2048 px limit includes 2048 itself. The 3000x200 image is refused, while 2048x20 is
        // kept and shown at 4x as 8192x80.
        openBatch(AppHarness.imageUri(3000, 200), AppHarness.imageUri(2048, 20))
        waitForToast("1 images were skipped because they are larger than 2048 px.")
        assertEquals(1, count("Waiting"))
        assertTrue(has("2048x20 → 8192x80"))
        // Edit adds picks while there are no results: nine of ten fit, without a notice.
        tap("Edit")
        pick(*(1..10).map { AppHarness.imageUri(40, 30, "more_$it.png") }.toTypedArray())
        rule.waitUntil(20_000) { count("Waiting") == 10 }
        // Reaching the cap of ten exactly shows no limit toast. Only going over it does, as the
        // eleventh pick shows.
        assertFalse(toasted("You can add up to 10 images at a time."))
        tap("Edit")
        pick(AppHarness.imageUri(40, 30, "eleventh.png"))
        waitForToast("You can add up to 10 images at a time.")
        // The refused pick leaves the list at ten.
        assertEquals(10, count("Waiting"))
    }

    @Test
    fun cancelStopsARunOnlyAfterConfirmation() {
        // The first image's load waits on the gate once armed, so the run is caught mid-item.
        val png = context.contentResolver.openInputStream(AppHarness.imageUri(300, 200))!!.use { it.readBytes() }
        val gate = CountDownLatch(1)
        // armed stays false during openBatch, so the reads made while picking go through. Only
        // reads made after arming block.
        var armed = false
        val slow = Uri.parse("content://batch.test/slow.png")
        shadowOf(context.contentResolver).registerInputStreamSupplier(slow) {
            if (armed) gate.await()
            ByteArrayInputStream(png)
        }
        openBatch(slow, AppHarness.imageUri(300, 200, "b.png"), AppHarness.imageUri(300, 200, "c.png"))
        becomePro()
        armed = true
        tap("Start Processing")
        waitFor("Processing")
        // The first Cancel only asks. Keep Working closes the dialog and the run carries on.
        tap("Cancel")
        waitFor("Cancel Batch?")
        tap("Keep Working")
        assertTrue(has("Processing"))
        tap("Cancel")
        tap("Yes, Cancel")
        // The gate opens only after the cancel is confirmed, so the blocked load returns into a
        // run that is already cancelled.
        gate.countDown()
        waitFor("Start Processing")
        // The held first item ends Cancelled. The other two were never started and stay Waiting.
        assertEquals(1, count("Cancelled"))
        assertEquals(2, count("Waiting"))
        assertFalse(has("Completed"))
    }

    @Test
    fun aFailedItemOnTheGpuSwitchesTheRunToTheCpuAndLowRamStartsInSafeMode() {
        // With the hardware reported as qcom the run starts on the GPU, as the smart-mode toast
        // below shows.
        ShadowBuild.setHardware("qcom")
        val broken = Uri.parse("content://batch.test/broken.png")
        // Sixteen zero bytes cannot be decoded, so this item fails to load.
        shadowOf(context.contentResolver).registerInputStreamSupplier(broken) { ByteArrayInputStream(ByteArray(16)) }
        openBatch(AppHarness.imageUri(300, 200, "a.png"), broken, AppHarness.imageUri(300, 200, "c.png"))
        becomePro()
        tap("Start Processing")
        rule.waitUntil(20_000) { count("Completed") == 2 && has("Failed") }
        waitForToast("Smart mode: using GPU (Vulkan) acceleration.")
        waitForToast("GPU processing failed. Switched to CPU mode.")
        assertTrue(has("Failed to load image"))

        // Under 4 GB of RAM the run starts on the CPU: the failed item is retried without a switch.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A new MemoryInfo with only totalMem set replaces the 4 GB one from resetAppState.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        tap("Start Processing")
        waitForToast("Safe mode enabled: images are processed on the CPU for stability.")
        waitFor("Start Processing")
        // The latest toast is still the safe-mode one, so retrying the failed item on the CPU
        // brought no switch notice.
        assertEquals("Safe mode enabled: images are processed on the CPU for stability.", ShadowToast.getTextOfLatestToast())
        // The broken item fails again, so only the same two items count as Completed.
        assertEquals(2, count("Completed"))
    }

    @Test
    fun theCpuSwitchNoticeIsShownEvenWhenSentBeforeTheModeNoticeWas() {
        // The failing item comes first, and the main thread shows nothing until the CPU retry has begun.
        ShadowBuild.setHardware("qcom")
        val broken = Uri.parse("content://batch.test/broken.png")
        shadowOf(context.contentResolver).registerInputStreamSupplier(broken) { ByteArrayInputStream(ByteArray(16)) }
        openBatch(broken)
        becomePro()
        val retrying = CountDownLatch(1)
        val logs = ShadowLog.stream
        // Every log line is passed on, and the latch counts down when the CPU retry logs
        // useVulkan=false.
        ShadowLog.stream = object : PrintStream(logs ?: OutputStream.nullOutputStream(), true) {
            override fun println(x: String?) {
                super.println(x)
                if (x.orEmpty().contains("useVulkan=false")) retrying.countDown()
            }
        }
        try {
            // The click action is run directly on the UI thread and the test then blocks on the
            // latch. This means the toasts checked below can only be shown after the CPU retry has
            // logged its start.
            val start = rule.onNodeWithText("Start Processing").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
            rule.runOnUiThread { start() }
            assertTrue(retrying.await(20, TimeUnit.SECONDS))
        } finally {
            // Restoring the stream in finally keeps the hook out of later tests, even when the
            // wait fails.
            ShadowLog.stream = logs
        }
        waitForToast("Smart mode: using GPU (Vulkan) acceleration.")
        waitForToast("GPU processing failed. Switched to CPU mode.")
    }

    @Test
    fun startTappedTwiceQuicklyRunsTheBatchOnce() {
        // The first image's load waits on the gate once armed, so the first run is held on it.
        val png = context.contentResolver.openInputStream(AppHarness.imageUri(300, 200))!!.use { it.readBytes() }
        val gate = CountDownLatch(1)
        val held = CountDownLatch(1)
        var armed = false
        val slow = Uri.parse("content://batch.test/slow.png")
        shadowOf(context.contentResolver).registerInputStreamSupplier(slow) {
            // held signals that the first run has reached the load, and the supplier then blocks
            // on gate.
            if (armed) { held.countDown(); gate.await() }
            ByteArrayInputStream(png)
        }
        openBatch(slow, AppHarness.imageUri(300, 200, "b.png"))
        becomePro()
        armed = true
        // Both taps come while the processing thread is still busy, before the first run starts.
        val busy = CountDownLatch(1)
        // A task that blocks the processing dispatcher's executor makes whatever the two taps
        // queue there wait behind it.
        NCNNImageProcessor.processingDispatcher.executor.execute { busy.await() }
        val start = rule.onNodeWithText("Start Processing").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both clicks run in one UI-thread turn, with nothing in between.
        rule.runOnUiThread { start(); start() }
        busy.countDown()
        assertTrue(held.await(20, TimeUnit.SECONDS))
        // Whatever was queued on the processing thread with the taps has run by now.
        runBlocking(NCNNImageProcessor.processingDispatcher) {}
        rule.waitForIdle()
        // One run only: it is on the first image, and the second still waits for it.
        assertEquals(1, count("Waiting"))
        gate.countDown()
        // Opening the gate lets that one run finish both items.
        rule.waitUntil(20_000) { count("Completed") == 2 && has("Save to Album") }
    }

    @Test
    fun anItemCaughtByTheBackgroundOnItsCpuRetryIsRunAgainNextTime() {
        // On the GPU the first load gives no image, so the item is retried on the CPU.
        ShadowBuild.setHardware("qcom")
        val png = context.contentResolver.openInputStream(AppHarness.imageUri(300, 200))!!.use { it.readBytes() }
        var armed = false
        var loads = 0
        val flaky = Uri.parse("content://batch.test/flaky.png")
        shadowOf(context.contentResolver).registerInputStreamSupplier(flaky) {
            // Only the first read after arming gets the undecodable bytes. loads counts from then
            // on, so the CPU retry and every later read get the PNG.
            ByteArrayInputStream(if (armed && loads++ == 0) ByteArray(16) else png)
        }
        openBatch(flaky)
        becomePro()
        // The run is held on its thread where the CPU retry logs its start, and the app goes to the background there.
        val retrying = CountDownLatch(1)
        val gate = CountDownLatch(1)
        val logs = ShadowLog.stream
        ShadowLog.stream = object : PrintStream(logs ?: OutputStream.nullOutputStream(), true) {
            override fun println(x: String?) {
                super.println(x)
                // Blocking inside println holds the thread that logged the retry until the gate
                // opens.
                if (x.orEmpty().contains("useVulkan=false")) { retrying.countDown(); gate.await() }
            }
        }
        try {
            armed = true
            tap("Start Processing")
            assertTrue(retrying.await(20, TimeUnit.SECONDS))
            // Moving to CREATED stops the activity, sending the app to the background while the
            // retry is held.
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        } finally {
            // Opening the gate in finally releases the held thread even if an assertion above
            // fails.
            gate.countDown()
            ShadowLog.stream = logs
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The next run takes the image up again.
        tap("Start Processing")
        // The item caught by the background completes on this run.
        rule.waitUntil(20_000) { has("Completed") }
    }
}
