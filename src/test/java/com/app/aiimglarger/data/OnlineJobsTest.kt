/*
 * Runs PhotoAIService, OnlineUpscaleService and HistoryRepository against AppHarness.server, a
 * local test server, using the instances from the app's graph. field() pulls each one out of its
 * holder by reflection. The tests follow a job's emitted phases to Completed or Failed, check the
 * encrypted upload parameters, and take history records from creation through status updates and
 * result caching. They also check how refreshFromServer settles unfinished records, and that
 * nothing is settled when the base URLs point at a closed port. NATIVE graphics mode gives real
 * bitmap pixels and file decoding.
 */
package com.app.aiimglarger.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModelProvider
import com.app.aiimglarger.AppHarness
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.OnlineUpscaleService
import com.app.aiimglarger.data.network.PhotoAIRemoteClient
import com.app.aiimglarger.data.network.PhotoAIRequestCipher
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.network.PhotoAIService.ProcessingPhase
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.presentation.MainActivity
import com.app.aiimglarger.presentation.history.HistoryViewModel
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The online jobs' services and the history database, taken from the app's real Hilt graph: MainActivity's
 * HiltViewModelFactory builds HistoryViewModel, whose HistoryRepository singleton holds both services.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineJobsTest {
    private val server = AppHarness.server
    private lateinit var repository: HistoryRepository
    private lateinit var photoAI: PhotoAIService
    private lateinit var upscale: OnlineUpscaleService

    /**
     * Returns the first declared field whose type is T or a subtype of it, so it relies on the
     * holder having one such field. first throws NoSuchElementException when there is none.
     */
    private inline fun <reified T> Any.field(): T =
        javaClass.declaredFields.first { T::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }.get(this) as T

    @Before
    fun graph() {
        // setup() takes the activity through create, start and resume, so its ViewModelProvider
        // can build HistoryViewModel.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repository = ViewModelProvider(activity)[HistoryViewModel::class.java].field()
        photoAI = repository.field()
        upscale = repository.field()
    }

    /**
     * The source is 300×200 by default, so scale 2 expects 600×400 and scale 4 expects 1200×800.
     */
    private fun bitmap(w: Int = 300, h: Int = 200) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF5A8CC8.toInt()) }

    private fun record(id: String): HistoryRecord = runBlocking { repository.getRecordById(id)!! }

    @Test
    fun enlargeJobGoesThroughItsPhasesAndLeavesARecord() = runBlocking {
        val phases = photoAI.processImage(bitmap(), PhotoAIService.TYPE_ENLARGER, "android_user", 2).toList()
        // distinct collapses repeated phases, such as several Processing emissions, and keeps the
        // order in which each kind first appears.
        assertEquals(listOf("Uploading", "Processing", "Downloading", "Completed"), phases.map { it::class.simpleName }.distinct())
        val done = phases.last() as ProcessingPhase.Completed
        assertEquals(600 to 400, done.bitmap.width to done.bitmap.height)
        assertEquals(600 to 400, done.actualWidth to done.actualHeight)
        // The params reached the server encrypted and decrypted there under the same key.
        val sent = JSONObject(server.lastUploadParams())
        // The enlarger sends type 0, the user name and scaleRadio 2, read back from what the
        // server received.
        assertEquals(listOf(0, "android_user", 2), listOf(sent.getInt("type"), sent.getString("username"), sent.getInt("scaleRadio")))
        val cipher = photoAI.field<PhotoAIRemoteClient>().field<PhotoAIRequestCipher>()
        val sealed = cipher.encryptParams(mapOf("code" to "abc", "type" to 1))
        assertEquals("abc", JSONObject(cipher.decryptParams(sealed)).getString("code"))
        // Encrypting the same map twice gives different output, so encryption is not
        // deterministic.
        assertNotEquals(sealed, cipher.encryptParams(mapOf("code" to "abc", "type" to 1)))
        // Base64 flag 2 is NO_WRAP. Raising the byte at offset 20 by one must make decryptParams
        // throw rather than return altered text.
        val damaged = android.util.Base64.encodeToString(android.util.Base64.decode(sealed, 2).also { it[20] = (it[20] + 1).toByte() }, 2)
        assertThrows(Exception::class.java) { cipher.decryptParams(damaged) }

        // As the enlarge screen does: a record when the task starts, success with the result afterwards.
        val code = (phases.first { it is ProcessingPhase.Processing } as ProcessingPhase.Processing).taskCode
        // The record is pending until updateStatus: it stores scale 2 and the 300-pixel original
        // width.
        val id = repository.createRecord(bitmap(), code, PhotoAIType.ENLARGER, 2, 300, 200)
        assertEquals(listOf(id), repository.historyDao.getPendingRecords().map { it.id })
        repository.updateStatus(id, ProcessingStatus.SUCCESS, done.resultUrl)
        // Writes the downloaded result to a local file. That file decodes 600 wide, and the
        // thumbnail decodes 200 wide.
        repository.cacheResultIfNeeded(id, done.resultUrl, done.imageData)
        val saved = repository.historyDao.getRecordByCode(code)!!
        assertEquals(listOf(id, "SUCCESS", done.resultUrl, 2, 300), listOf(saved.id, saved.status.name, saved.resultUrl, saved.scaleRadio, saved.originalWidth))
        assertEquals(600, BitmapFactory.decodeFile(saved.localResultPath).width)
        assertEquals(200, BitmapFactory.decodeFile(saved.thumbnailPath).width)
        assertEquals(listOf(id), repository.getAllRecords().first().map { it.id })
        assertEquals(listOf(id), repository.getRecordsByType(PhotoAIType.ENLARGER).first().map { it.id })
        assertTrue(repository.getRecordsByType(PhotoAIType.RETOUCH).first().isEmpty())
        assertTrue(repository.historyDao.getPendingRecords().isEmpty())
    }

    @Test
    fun upscaleJobAndFailedJobsEndAsTheirStatusSays() = runBlocking {
        val done = upscale.processImage(bitmap(), "android_user", 4).toList().last() as ProcessingPhase.Completed
        assertEquals(1200 to 800, done.bitmap.width to done.bitmap.height)
        assertTrue(done.resultUrl.startsWith(server.resultsBaseUrl()))
        val sent = JSONObject(server.lastUploadParams())
        // The upscale service names its keys differently from PhotoAIService: scale_radio and
        // selected_model.
        assertEquals(listOf(4, "realplksr"), listOf(sent.getInt("scale_radio"), sent.getString("selected_model")))
        // An unknown task code answers "removed" with an empty second value, from either service.
        assertEquals("removed" to "", upscale.checkStatusOnce("no-such-task", 4))
        assertEquals("removed" to "", photoAI.checkStatusOnce("no-such-task", 0, 2))

        // The finally block restores normal jobs even if processImage throws, so later tests are
        // unaffected.
        server.setFailJobs(true)
        val failed = try {
            photoAI.processImage(bitmap(), PhotoAIService.TYPE_SHARPEN, "android_user").toList().last()
        } finally {
            server.setFailJobs(false)
        }
        // The Failed phase carries the localized error_online_processing_failed text.
        assertEquals(ProcessingPhase.Failed(AppHarness.context.getString(R.string.error_online_processing_failed)), failed)
        val id = repository.createRecord(bitmap(), "t", PhotoAIType.SHARPEN)
        // FAILED takes the record out of the pending list.
        repository.updateStatus(id, ProcessingStatus.FAILED)
        assertEquals(ProcessingStatus.FAILED, record(id).status)
        assertTrue(repository.historyDao.getPendingRecords().isEmpty())
    }

    @Test
    fun refreshUpdatesOnlyUnfinishedRecords() = runBlocking {
        val done = upscale.processImage(bitmap(), "android_user", 2).toList()
        val code = (done.first { it is ProcessingPhase.Processing } as ProcessingPhase.Processing).taskCode
        // Four cases: lost waits on a task the server finished, and gone uses a code the server
        // lacks. finished is already FAILED. old is PROCESSING on a real task but older than
        // SERVER_IMAGE_TTL_MS plus one minute.
        val lost = repository.createRecord(bitmap(), code, PhotoAIType.UPSCALE, 2)
        val gone = repository.createRecord(bitmap(), "gone", PhotoAIType.RETOUCH)
        val finished = repository.createRecord(bitmap(), code, PhotoAIType.ENLARGER, 2)
        repository.updateStatus(finished, ProcessingStatus.FAILED)
        val old = HistoryRecord(code = code, type = PhotoAIType.ENLARGER, status = ProcessingStatus.PROCESSING, thumbnailPath = "",
            createTime = System.currentTimeMillis() - HistoryRepository.SERVER_IMAGE_TTL_MS - 60_000)
        repository.historyDao.insertRecord(old)

        // Traced: lost becomes SUCCESS with the server's URL and a cached 600-wide file, and gone
        // becomes CANCELLED. finished keeps FAILED. old becomes CANCELLED on age alone, despite
        // its live task.
        repository.refreshFromServer()
        val updated = record(lost)
        assertEquals(ProcessingStatus.SUCCESS, updated.status)
        assertEquals((done.last() as ProcessingPhase.Completed).resultUrl, updated.resultUrl)
        assertEquals(600, BitmapFactory.decodeFile(updated.localResultPath).width)
        assertEquals(ProcessingStatus.CANCELLED, record(gone).status)
        assertEquals(ProcessingStatus.FAILED, record(finished).status)
        assertEquals(ProcessingStatus.CANCELLED, record(old.id).status)
    }

    @Test
    fun withTheServerStoppedBothServicesFail() = runBlocking {
        val saved = listOf("photoai.baseUrl", "u2.baseUrl").associateWith { System.getProperty(it) }
        // Binding port 0 gets a free port, and use closes it again, so requests to it are expected
        // to be refused.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        System.setProperty("photoai.baseUrl", "$dead/api/PhotoAI")
        System.setProperty("u2.baseUrl", "$dead/u2")
        try {
            val pending = repository.createRecord(bitmap(), "t", PhotoAIType.UPSCALE, 2)
            assertTrue(photoAI.processImage(bitmap(), PhotoAIService.TYPE_ENLARGER, "android_user", 2).toList().last() is ProcessingPhase.Failed)
            assertTrue(upscale.processImage(bitmap(), "android_user", 2).toList().last() is ProcessingPhase.Failed)
            // An unreachable server leaves the pending record PROCESSING instead of cancelling it.
            repository.refreshFromServer()
            assertEquals(ProcessingStatus.PROCESSING, record(pending).status)
        } finally {
            saved.forEach { (k, v) -> System.setProperty(k, v) }
        }
    }
}
