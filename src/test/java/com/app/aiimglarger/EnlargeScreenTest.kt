/*
 * Drives the Enlarge flow end to end under Robolectric through Compose semantics: each test opens
 * the main screen card, picks Offline or Online, answers the image picker, then taps through
 * processing, results, dialogs and saving. The `device` rule has order 0, so it wraps the activity
 * rule: app state is reset and the hardware value and any purchase are set before MainActivity
 * starts, and state is reset again afterwards. Assertions also read state outside the UI. Credits
 * come from CreditsManager, history rows straight from the SQLite file, MediaStore writes from the
 * shadow content resolver, and chooser intents from the shadow activity. The cancel tests hold
 * NCNNImageProcessor's dispatcher executor with latches so that a run is still in flight when
 * Cancel is tapped.
 */
package com.app.aiimglarger

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.model.ScaleOption
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.presentation.enlarge.EnlargeViewModel
import com.app.aiimglarger.services.NCNNImageProcessor
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** Enlarge one image through MainActivity: main screen card, chooser, picker, Enlarge screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EnlargeScreenTest {
    private val context get() = AppHarness.context
    /**
     * Reads the stored credit count again on every access by blocking on the suspend call; the
     * tests expect 10 before any save and 9 after one.
     */
    private val credits get() = runBlocking { CreditsManager(context).getCredits() }

    /** Waits with the main looper idled each time (credits and records are written through it). */
    private fun waitIdle(ms: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); condition() }

    /** qcom passes NCNN's Vulkan allow-list (offline is offered); "paid" tests own a purchase. */
    @get:Rule(order = 0)
    val device = TestRule { base, d ->
        object : Statement() {
            // This runs before the order-1 compose rule launches MainActivity, so the activity
            // starts with the reset state, the hardware value and any purchase already in place.
            override fun evaluate() {
                AppHarness.resetAppState()
                // Only tests whose names contain "Unsupported" keep the default hardware value;
                // offlineOnAnUnsupportedDeviceSwitchesToOnline depends on that to see the switch
                // to online.
                if (!d.methodName.contains("Unsupported")) ShadowBuild.setHardware("qcom")
                // Test names that begin with "paid" get a monthly subscription, so paidOffline8x
                // can pick 8x without the Pro dialog; every other test runs unpaid.
                if (d.methodName.startsWith("paid")) {
                    BillingStandIn.setPurchase(BillingManager.MONTHLY_SUBSCRIPTION, BillingClient.ProductType.SUBS)
                }
                // The value is read only for its getter's side effect and then discarded.
                AppHarness.server
                try {
                    base.evaluate()
                } finally {
                    // The reset sits in finally, so it also runs when the test fails and the next
                    // test starts from the same state.
                    AppHarness.resetAppState()
                }
            }
        }
    }

    /**
     * Order 1 places this rule inside `device`.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node matches, exactly or, with substring, by containing the text;
     * unlike onNodeWithText it never throws on zero or several matches.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once ms passes without a match.
     */
    private fun waitFor(text: String, substring: Boolean = false, ms: Long = 30_000) =
        rule.waitUntil(ms) { has(text, substring) }

    /**
     * onNodeWithText needs exactly one matching node; a missing or duplicated label fails the tap.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Goes from the main card to the model chooser, then answers the picker with a w by h image.
     * It waits for the size line, e.g. "300x200 →" with the defaults, which shows that the Enlarge
     * screen holds the image.
     */
    private fun openEnlarge(model: String, w: Int = 300, h: Int = 200) {
        waitFor("Enlarge & Upscale")
        tap("Enlarge & Upscale")
        tap(model)
        // Lets the tap's work settle before the picker is answered.
        rule.waitForIdle()
        AppHarness.answerPicker(rule.activity, AppHarness.imageUri(w, h))
        waitFor("${w}x$h →", substring = true)
    }

    /** Starts the job and waits for its result (the Save button comes with it). */
    private fun enlarge(start: String = "Start Processing") {
        tap(start)
        // Processing gets 60 s instead of the 30 s default.
        waitFor("Save", ms = 60_000)
    }

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }

    /** History rows as "STATUS:scaleRadio"; empty until Room has created its table. */
    private fun history(): List<String> = runCatching {
        // The database is opened read-only. If the table does not exist yet, the query throws and
        // runCatching turns that into an empty list. A successful 2x job reads as "SUCCESS:2".
        SQLiteDatabase.openDatabase(context.getDatabasePath("ai_enlarger_db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT status, scaleRadio FROM history_records", null).use { c ->
                generateSequence { if (c.moveToNext()) "${c.getString(0)}:${c.getInt(1)}" else null }.toList()
            }
        }
    }.getOrDefault(emptyList())

    @Test
    fun offline2xComparesSharesAndSavesForOneCredit() {
        openEnlarge("Offline")
        enlarge()
        // At 2x, 300x200 becomes 600x400.
        assertTrue(has("300x200 → 600x400"))
        // The compare view shows both sizes; Close dismisses it before Share.
        rule.onNodeWithContentDescription("Compare with original").performClick()
        waitFor("600x400")
        assertTrue(has("300x200"))
        rule.onNodeWithContentDescription("Close").performClick()

        tap("Share")
        rule.waitForIdle()
        // nextStartedActivity takes the most recently started intent. The share is a chooser that
        // wraps a send intent whose EXTRA_STREAM holds the result uri.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared uri, read through the content resolver, decodes to the full 600x400 result.
        assertEquals(600 to 400, decode(context.contentResolver.openInputStream(shared)!!.use { it.readBytes() }))

        val resolver = shadowOf(context.contentResolver)
        // The shadow resolver increments this counter before each insert, so the save's insert
        // comes back as id 1. That is the uri whose output stream is registered next, so the saved
        // bytes land in `written`.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), written)
        // Saving costs one credit: 10 before the save, 9 after it.
        assertEquals(10, credits)
        tap("Save")
        waitFor("Saved to Photos")
        waitIdle { credits == 9 }
        val insert = resolver.insertStatements.single()
        // The image is inserted with IS_PENDING set to 1, and a single update later sets it to 0,
        // which is the MediaStore pending-write order.
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("AI_Enlarged_"))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // The bytes written to the gallery decode to the 600x400 result.
        assertEquals(600 to 400, decode(written.toByteArray()))
    }

    @Test
    fun offline4xThenChangeOptionsAndResetReturnToTheUntouchedImage() {
        openEnlarge("Offline")
        tap("8x")
        // 8x is a Pro feature: unpaid, the upgrade dialog opens and the scale stays.
        waitFor("8x enlarging is a Pro feature", substring = true)
        tap("Cancel")
        // At 4x, 300x200 becomes 1200x800.
        tap("4x")
        enlarge()
        assertTrue(has("300x200 → 1200x800"))
        // Changing the scale after a result asks for confirmation; Cancel keeps 4x selected and
        // keeps the result.
        tap("2x")
        waitFor("Change Options?")
        tap("Cancel")
        rule.onNodeWithText("4x").assertIsSelected()
        // Discarding clears the result: Start Processing comes back, and both Save and the compare
        // button are gone.
        rule.onNodeWithContentDescription("Reset").performClick()
        waitFor("Discard Results?")
        tap("Discard")
        waitFor("Start Processing")
        assertFalse(has("Save"))
        assertTrue(rule.onAllNodesWithContentDescription("Compare with original").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun cropAfterAResultDropsTheResultOfTheUncroppedImage() {
        openEnlarge("Offline")
        enlarge()
        rule.onNodeWithContentDescription("Crop").performClick()
        waitFor("Square")
        // A square crop of 300x200 leaves 200x200, which becomes 400x400 at 2x; the result of the
        // uncropped image is dropped, so Save goes away.
        tap("Square")
        rule.onNodeWithContentDescription("Done").performClick()
        waitFor("200x200 → 400x400")
        assertFalse(has("Save"))
    }

    @Test
    fun offlineCancelStopsTheRun() {
        // Holds NCNN's single processing thread so the run is still going when Cancel is tapped.
        val gate = CountDownLatch(1)
        NCNNImageProcessor.processingDispatcher.executor.execute { gate.await() }
        try {
            openEnlarge("Offline")
            tap("Start Processing")
            waitFor("Cancel")
            tap("Cancel")
            waitFor("Cancel Processing?")
            tap("Yes, Cancel")
        } finally {
            // countDown sits in finally so the executor is freed even if a step fails; otherwise
            // the held task would block every later run on it.
            gate.countDown()
        }
        waitFor("Start Processing")
        // The sleep and the idle give a cancelled run time to finish late; Save must still not
        // appear.
        Thread.sleep(500)
        rule.waitForIdle()
        assertFalse(has("Save"))
    }

    @Test
    fun offlineCancelThenStartAgainKeepsTheNewRunGoingAndCancellable() {
        // The cancelled run unwinds only when `first` opens NCNN's thread; the new run waits behind `second`.
        val ncnn = NCNNImageProcessor.processingDispatcher.executor
        val first = CountDownLatch(1)
        val second = CountDownLatch(1)
        ncnn.execute { first.await() }
        try {
            openEnlarge("Offline")
            tap("Start Processing")
            waitFor("Cancel")
            Thread.sleep(1000) // the run reaches NCNN's held thread
            tap("Cancel")
            tap("Yes, Cancel")
            waitFor("Start Processing")
            // This task is queued while `first` still holds the executor, so once `first` opens it
            // takes over and the new run stays pending behind it.
            ncnn.execute { second.await() }
            tap("Start Processing")
            waitFor("Cancel")
            // Opening `first` lets the cancelled run unwind while the new run is active, which is
            // the case the next assertion checks.
            first.countDown()
            Thread.sleep(1000)
            rule.waitForIdle()
            // The old run's cancellation shows no error and does not end the new run.
            assertFalse(has("cancelled", substring = true))
            tap("Cancel")
            tap("Yes, Cancel")
        } finally {
            // countDown on a latch already at zero does nothing, so opening `first` again here is
            // harmless.
            first.countDown()
            second.countDown()
        }
        waitFor("Start Processing")
        Thread.sleep(500)
        rule.waitForIdle()
        assertFalse(has("Save"))
    }

    @Test
    fun online2xAndRetouchUploadAndKeepHistoryRecords() {
        openEnlarge("Online")
        tap("Upload and Process")
        waitFor("Processing on server…")
        waitFor("Save", ms = 60_000)
        assertTrue(has("300x200 → 600x400"))
        // The online job is recorded as "SUCCESS:2", and the credit count stays at 10 after it.
        waitIdle { history() == listOf("SUCCESS:2") }
        assertEquals(10, credits)

        tap("Reset")
        tap("Discard")
        // Retouch uses the same upload path without scaling, so the size stays 300x200 and the
        // upload parameters carry type 3.
        tap("Retouch")
        enlarge("Upload and Process")
        assertTrue(has("300x200 → 300x200"))
        assertTrue(AppHarness.server.lastUploadParams().contains("\"type\":3"))
        // Both online jobs now have SUCCESS rows.
        waitIdle { history().count { it.startsWith("SUCCESS") } == 2 }
    }

    @Test
    fun onlineWithTheServerDownShowsTheErrorAndTakesNoCredit() {
        // The base url is pointed where the upload cannot connect; finally restores the server's
        // url for later tests.
        System.setProperty("u2.baseUrl", "http://127.0.0.1:1/u2")
        try {
            openEnlarge("Online")
            tap("Upload and Process")
            waitFor("Failed to connect", substring = true)
            assertTrue(has("Upload and Process"))
            assertFalse(has("Save"))
            // A failed upload spends no credit and writes no history row.
            assertEquals(10, credits)
            assertTrue(history().isEmpty())
        } finally {
            System.setProperty("u2.baseUrl", AppHarness.server.u2BaseUrl())
        }
    }

    @Test
    fun onlineLeaveKeepsTheServerJobAndGoesBack() {
        // A large pending-poll count keeps the job processing while the test leaves the screen;
        // finally sets it back to 1.
        AppHarness.server.setPendingPolls(1000)
        try {
            openEnlarge("Online")
            tap("Upload and Process")
            waitFor("Processing 50%")
            waitIdle { history().isNotEmpty() }
            // The back press goes through the dispatcher on the UI thread, which raises the leave
            // dialog.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            waitFor("Leave This Page?")
            tap("Go to History")
            waitFor("Enlarge & Upscale")
            // Leaving keeps the record as PROCESSING at 2x.
            assertEquals(listOf("PROCESSING:2"), history())
        } finally {
            AppHarness.server.setPendingPolls(1)
        }
    }

    @Test
    fun withoutCreditsSaveAndOnlineStartAskAndTheAdGivesACredit() {
        openEnlarge("Offline")
        enlarge()
        // Credits drop to 0 after the result exists, so only the save and the online start are
        // refused.
        runBlocking { CreditsManager(context).setCredits(0) }
        tap("Save")
        waitFor("No Credits Available")
        // No MediaStore insert happened, because the save stopped at the dialog.
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
        tap("Cancel")
        tap("Online")
        // Confirms the switch to Online while a result exists.
        tap("Change")
        val uploads = AppHarness.server.uploadCount()
        tap("Upload and Process")
        waitFor("No Credits Available")
        // The upload count is unchanged: the online start was refused before any upload.
        assertEquals(uploads, AppHarness.server.uploadCount())
        // The ad SDK starts after a delay on the main thread; then the ad loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The wait requires the button to be enabled as well as present, so the tap below lands on
        // an enabled button.
        rule.waitUntil(30_000) { rule.onAllNodes(isEnabled() and hasText("Get a credit for free")).fetchSemanticsNodes().isNotEmpty() }
        tap("Get a credit for free")
        // Watching the ad raises credits from 0 to 1, and the no-credits dialog then closes.
        waitIdle { credits == 1 }
        waitIdle { !has("No Credits Available") }
    }

    @Test
    fun paidOffline8xRunsTheModelAt4xThenLanczos2x() {
        waitFor("Unlimited Credits")
        openEnlarge("Offline")
        tap("8x")
        enlarge()
        // At 8x, 300x200 becomes 2400x1600.
        assertTrue(has("300x200 → 2400x1600"))
    }

    @Test
    fun paidOfflineScaleIsClampedToWhatTheDeviceCanOutput() {
        // The recommended offline scale falls as the input grows: 2500x1000 gets 8x, 3000x2000
        // gets 4x, and 12000x8000 gets only 2x.
        assertEquals(ScaleOption.SCALE_8X, EnlargeViewModel.getRecommendedOfflineScale(2500, 1000))
        assertEquals(ScaleOption.SCALE_4X, EnlargeViewModel.getRecommendedOfflineScale(3000, 2000))
        assertEquals(ScaleOption.SCALE_2X, EnlargeViewModel.getRecommendedOfflineScale(12000, 8000))
        assertTrue(EnlargeViewModel.isOfflineScaleRecommended(12000, 8000, ScaleOption.SCALE_2X))
        assertFalse(EnlargeViewModel.isOfflineScaleRecommended(3000, 2000, ScaleOption.SCALE_8X))

        waitFor("Unlimited Credits")
        openEnlarge("Offline", 3000, 2000)
        tap("8x")
        // For 3000x2000, 8x is refused offline with this message, and the scale stays at 2x.
        waitFor("Offline mode supports up to 4x", substring = true)
        rule.onNodeWithText("2x").assertIsSelected()
        // Online takes 8x; going back offline clamps it to what the device can output.
        tap("Online")
        tap("8x")
        rule.onNodeWithText("8x").assertIsSelected()
        tap("Offline")
        rule.onNodeWithText("4x").assertIsSelected()
        // 4x of 3000x2000 is 12000x8000.
        rule.onNodeWithText("3000x2000 → 12000x8000").assertExists()
    }

    @Test
    fun offlineOnAnUnsupportedDeviceSwitchesToOnline() {
        openEnlarge("Online")
        tap("Offline")
        // Without the hardware value, Offline is refused, a hint points to the online model, and
        // Online stays selected.
        waitFor("Try the online model for faster results", substring = true)
        rule.onNodeWithText("Online").assertIsSelected()
    }

    @Test
    fun onlinePickAnsweredAfterTheActivityWasRecreatedStillOpensEnlarge() {
        waitFor("Enlarge & Upscale")
        tap("Enlarge & Upscale")
        tap("Online")
        rule.waitForIdle()
        // Rotation or process death while the picker is open: its answer comes to a new activity.
        rule.activityRule.scenario.recreate()
        // rule.activity is the recreated activity at this point, so the picker's answer reaches
        // the new instance.
        AppHarness.answerPicker(rule.activity, AppHarness.imageUri(300, 200))
        waitFor("300x200 →", substring = true)
        assertTrue(has("Upload and Process"))
    }

    @Test
    fun initializeReturnsFalseWhenTheNativeLibraryFailedToLoad() {
        // The library is bound to the app's class loader; a copy of the processor defined by a
        // second loader fails its load at startup, as on a device without the library.
        NCNNImageProcessor.processingDispatcher // the app's copy loads it first
        val parent = NCNNImageProcessor::class.java.classLoader!!
        // The processor class and every class whose name starts with its name are defined in this
        // loader from the parent's bytes, so their static initialization runs again here; all
        // other classes are delegated to the parent.
        val loader = object : ClassLoader(parent) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                if (!name.startsWith(NCNNImageProcessor::class.java.name)) return super.loadClass(name, resolve)
                // The per-name lock and findLoadedClass keep a class from being defined twice,
                // which defineClass would reject with a LinkageError.
                return synchronized(getClassLoadingLock(name)) {
                    findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                        .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
                }
            }
        }
        val processor = loader.loadClass(NCNNImageProcessor::class.java.name)
        val instance = processor.getConstructor(Context::class.java).newInstance(context)
        // A suspend function's JVM signature adds a Continuation parameter, so initialize(Int,
        // Boolean) is looked up with three parameter types.
        val initialize = processor.getMethod("initialize", Int::class.java, Boolean::class.java, Continuation::class.java)
        // finally closes this copy's dispatcher, read by reflection from its static field, so its
        // executor does not outlive the test.
        try {
            // The coroutine's continuation is handed to the reflective call, and whatever the call
            // returns is passed through unchanged, so a direct false is compared here.
            assertEquals(false, runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { initialize.invoke(instance, 2, false, it) } })
            processor.getMethod("cancel").invoke(instance)
        } finally {
            (processor.getDeclaredField("processingDispatcher").apply { isAccessible = true }.get(null) as ExecutorCoroutineDispatcher).close()
        }
    }
}
