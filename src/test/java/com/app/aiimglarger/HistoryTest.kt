/*
 * Tests history through MainActivity and through the history view models directly. Records are
 * made without the enlarge UI. onlineEnlarge takes the PhotoAIService out of the repository held
 * by HistoryViewModel, runs a 2x job, and writes the record the way the enlarge screen does, so
 * the list and the detail have data before the screen opens. The detail tests build
 * HistoryDetailViewModel with a recordId argument and drive its polling by advancing the main
 * looper. The server's pending-poll and fail-jobs switches decide how each job ends.
 */
package com.app.aiimglarger

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.os.bundleOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.OnlineUpscaleService
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.network.PhotoAIService.ProcessingPhase
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.presentation.history.HistoryDetailViewModel
import com.app.aiimglarger.presentation.history.HistoryViewModel
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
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

/** History through MainActivity: records of online enlarges, the list, its filters, deletes and a record's detail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class HistoryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    @After
    fun firstStart() = AppHarness.resetAppState()

    private val context get() = AppHarness.context
    private val credits get() = runBlocking { CreditsManager(context).getCredits() }
    /**
     * Lazily takes the HistoryRepository out of the activity-scoped HistoryViewModel by reading
     * its field.
     */
    private val repository: HistoryRepository by lazy { ViewModelProvider(rule.activity)[HistoryViewModel::class.java].field() }
    /**
     * The 300x200 single-colour source for every upload and record.
     */
    private val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF5A8CC8.toInt()) }

    /**
     * Returns the first declared field whose type is T or a subtype of T, made accessible. It
     * throws NoSuchElementException when no field matches, and when two fields match the first one
     * declared wins.
     */
    private inline fun <reified T> Any.field(): T =
        javaClass.declaredFields.first { T::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }.get(this) as T

    /**
     * Collects only up to the first Processing phase and returns that phase's task code.
     */
    private suspend fun Flow<ProcessingPhase>.taskCode() = (first { it is ProcessingPhase.Processing } as ProcessingPhase.Processing).taskCode

    /** An online 2x enlarge against the stand-in server, recorded as the enlarge screen records it. */
    private fun onlineEnlarge(): String = runBlocking {
        AppHarness.server
        // toList collects every phase until the flow ends; the last phase must be Completed,
        // carrying the result url and the image bytes.
        val phases = repository.field<PhotoAIService>().processImage(bitmap, PhotoAIService.TYPE_ENLARGER, "android_user", 2).toList()
        val done = phases.last() as ProcessingPhase.Completed
        // The collected phases are replayed as a flow to get the task code. The values 2, 300 and
        // 200 match the 2x job and the bitmap's size.
        val id = repository.createRecord(bitmap, phases.asFlow().taskCode(), PhotoAIType.ENLARGER, 2, 300, 200)
        repository.updateStatus(id, ProcessingStatus.SUCCESS, done.resultUrl)
        repository.cacheResultIfNeeded(id, done.resultUrl, done.imageData)
        id
    }

    /**
     * Counts rows by their Delete buttons, one per record.
     */
    private fun rows() = rule.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openHistory(count: Int) {
        // The first node is taken because more than one node can carry the "History" text.
        rule.onAllNodesWithText("History").onFirst().performClick()
        rule.waitUntil(30_000) { rows() == count }
    }

    @Test
    fun listFiltersByTypeAndDeletesOneAndAll() {
        onlineEnlarge()
        onlineEnlarge()
        // A retouch record whose job never ran, created last so it is the newest.
        runBlocking { repository.createRecord(bitmap, "retouch-task", PhotoAIType.RETOUCH) }
        openHistory(3)
        // Newest first: the retouch job heads the list.
        val texts = AppHarness.texts(rule)
        assertEquals("Retouch", texts[texts.indexOf("Enhance") + 1])

        tap("Enhance")
        // No record is of the Enhance type, so that filter shows the empty state.
        waitFor("No History")
        assertEquals(0, rows())
        tap("Retouch")
        rule.waitUntil(20_000) { rows() == 1 }
        tap("Enlarger")
        // The wait also requires that no row still shows Processing, so both enlarger rows have
        // their finished status.
        rule.waitUntil(20_000) { rows() == 2 && !AppHarness.texts(rule).contains("Processing") }
        tap("All")
        rule.waitUntil(20_000) { rows() == 3 }

        // Deleting the first row removes the retouch record, which leaves the two ENLARGER
        // records.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        waitFor("Delete Record?")
        tap("Delete")
        rule.waitUntil(20_000) { rows() == 2 }
        assertEquals(listOf(PhotoAIType.ENLARGER, PhotoAIType.ENLARGER), runBlocking { repository.getAllRecords().first().map { it.type } })

        rule.onNodeWithContentDescription("Delete all").performClick()
        waitFor("Delete All")
        tap("Delete")
        waitFor("No History")
        assertTrue(runBlocking { repository.getAllRecords().first().isEmpty() })
    }

    @Test
    fun detailComparesSavesForACreditCopiesAndSharesTheLink() {
        val id = onlineEnlarge()
        // The result url stored by onlineEnlarge, checked later by Copy Link.
        val url = runBlocking { repository.getRecordById(id)!!.resultUrl!! }
        openHistory(1)
        // Tapping the status label of the single row opens its detail.
        tap("Succeed")
        waitFor("Save to Photos")
        assertTrue(AppHarness.texts(rule).containsAll(listOf("Details", "Status: Succeed")))

        tap("Compare with original")
        waitFor("600x400")
        rule.onNodeWithText("300x200").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("600x400").fetchSemanticsNodes().isEmpty() }

        val resolver = shadowOf(context.contentResolver)
        // Setting the counter to 0 makes the save's insert come back as id 1, the uri whose stream
        // is registered, so the written bytes land in `written`.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        assertEquals(10, credits)
        tap("Save to Photos")
        rule.waitUntil(30_000) { credits == 9 }
        val insert = resolver.insertStatements.single()
        // The file name is "aienlarge_" followed by digits and ".jpg".
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("aienlarge_\\d+\\.jpg")))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        assertEquals(600 to 400, saved.width to saved.height)

        // With no credit left the save is refused with the no-credits dialog.
        runBlocking { CreditsManager(context).setCredits(0) }
        tap("Save to Photos")
        waitFor("No Credits")
        tap("OK")
        // The refused save added no insert.
        assertEquals(1, resolver.insertStatements.size)

        tap("Copy Link")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap("Share")
        rule.waitForIdle()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing from the detail sends the result url as text, not the image.
        assertEquals(Intent.ACTION_SEND to url, sent.action to sent.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(20_000) { rows() == 1 }
    }

    /** A detail view model of the record, as the detail route builds it from its recordId argument. */
    private fun detail(id: String, key: String = id): HistoryDetailViewModel {
        val activity = rule.activity
        // The recordId is placed under DEFAULT_ARGS_KEY, which the default factory uses as the
        // initial SavedStateHandle values.
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf("recordId" to id)) }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[key, HistoryDetailViewModel::class.java]
    }

    /**
     * Runs up to 120 rounds. Each round advances the main looper by one simulated second and
     * sleeps 25 ms of real time for background work. A final check fails with "polling did not
     * finish".
     */
    private fun pollUntil(done: () -> Boolean) {
        repeat(120) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(25)
        }
        assertTrue("polling did not finish", done())
    }

    @Test
    fun pendingRecordsArePolledUntilTheServerSaysSuccessFailedOrRemoved() {
        AppHarness.server
        val upscale = repository.field<OnlineUpscaleService>()
        val photoAI = repository.field<PhotoAIService>()
        val ids = runBlocking {
            // Three codes: the upscale job succeeds, the retouch job is started while failJobs is
            // on, and the third code is unknown to the server.
            val okCode = upscale.processImage(bitmap, "android_user", 2).taskCode()
            AppHarness.server.setFailJobs(true)
            val failCode = try {
                photoAI.processImage(bitmap, PhotoAIService.TYPE_RETOUCH, "android_user").taskCode()
            } finally {
                AppHarness.server.setFailJobs(false)
            }
            listOf(
                repository.createRecord(bitmap, okCode, PhotoAIType.ENLARGER, 2, 300, 200),
                repository.createRecord(bitmap, failCode, PhotoAIType.RETOUCH),
                repository.createRecord(bitmap, "no-such-task", PhotoAIType.ENHANCE)
            )
        }
        // The server keeps the job processing until the progress has been seen.
        AppHarness.server.setPendingPolls(1000)
        val models = try {
            ids.map { detail(it) }.also { models ->
                pollUntil { models.all { it.record.value != null && it.isPolling.value } }
                // Still processing after the first check: the progress says so.
                pollUntil { models[0].pollingProgress.value == 0.35f }
            }
        } finally {
            // Going back to a single pending poll lets the jobs finish.
            AppHarness.server.setPendingPolls(1)
        }
        pollUntil { models.none { it.isPolling.value } }

        // In id order, the finished, failed and unknown jobs end as SUCCESS, FAILED and CANCELLED.
        val expected = listOf(ProcessingStatus.SUCCESS, ProcessingStatus.FAILED, ProcessingStatus.CANCELLED)
        assertEquals(expected, models.map { it.currentStatus.value })
        // The successful result is cached to a local file, which decodes to the 600-pixel width.
        pollUntil { models[0].record.value!!.localResultPath.isNotBlank() }
        val stored = runBlocking { ids.map { repository.getRecordById(it)!! } }
        assertEquals(expected, stored.map { it.status })
        assertEquals(models[0].currentResultUrl.value, stored[0].resultUrl)
        assertEquals(600, BitmapFactory.decodeFile(stored[0].localResultPath).width)
        // A finished record is not polled again.
        val again = detail(ids[0], "again")
        pollUntil { again.record.value != null }
        // A record that is already finished is loaded but not polled again.
        assertFalse(again.isPolling.value)
    }
}
