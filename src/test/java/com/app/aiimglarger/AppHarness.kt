package com.app.aiimglarger

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.android.billingclient.api.BillingStandIn
import com.app.aiimglarger.data.billing.creditsDataStore
import com.app.aiimglarger.data.billing.purchaseDataStore
import com.app.aiimglarger.data.billing.reviewAccessDataStore
import com.app.aiimglarger.data.local.settingsDataStore
import com.app.aiimglarger.standin.PhotoServer
import kotlinx.coroutines.runBlocking
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * What the tests and the start share: the stand-in server with the app's settings pointed at it,
 * images made on the fly, answering the picker, and reading or drawing the screen.
 */
object AppHarness {
    /**
     * The server starts on first use on a free port (0). Only then are the base-URL properties
     * set, so anything reading them must touch server first.
     */
    val server: PhotoServer by lazy {
        PhotoServer(0).also {
            it.start()
            System.setProperty("photoai.baseUrl", it.legacyBaseUrl())
            System.setProperty("u2.baseUrl", it.u2BaseUrl())
            System.setProperty("u2.resultsPublicBaseUrl", it.resultsBaseUrl())
        }
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * DataStores live for the whole test process, so each test starts from a first start: no
     * credits stored, no purchase, no review access, default settings, an unpaid store.
     */
    fun resetAppState() = runBlocking {
        // Robolectric's device reports no free memory, where a phone has some (online jobs check it).
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30; totalMem = 4L shl 30 })
        clearFileProviderRoots()
        BillingStandIn.clear()
        // Clearing each store returns it to its defaults without deleting the DataStore files.
        listOf(context.creditsDataStore, context.purchaseDataStore, context.reviewAccessDataStore, context.settingsDataStore)
            .forEach { store -> store.edit { it.clear() } }
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own data dir. */
    @Suppress("UNCHECKED_CAST")
    fun clearFileProviderRoots() {
        // Clearing this cache makes the next getUriForFile resolve its roots against the current
        // test's directories.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<Any, Any>).clear() }
    }

    /**
     * A PNG of the given size in the app's cache, as a content Uri the way a picker hands it: the
     * colour with a yellow square in the middle, unless draw paints it otherwise.
     */
    fun imageUri(
        width: Int,
        height: Int,
        name: String = "pick_${width}x$height.png",
        color: Int = Color.rgb(90, 140, 200),
        draw: (Canvas) -> Unit = { it.drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, android.graphics.Paint().apply { this.color = Color.YELLOW }) }
    ): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        draw(Canvas(bitmap))
        // Cleared again here so the Uri's root points at this test's cache dir.
        clearFileProviderRoots()
        val file = File(File(context.cacheDir, "picks").apply { mkdirs() }, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Answers the activity's pending picker request with the given Uris. */
    fun answerPicker(activity: Activity, vararg uris: Uri) {
        val shadow = shadowOf(activity)
        // Fails the test outright when no activity was started for a result.
        val request = shadow.nextStartedActivityForResult ?: error("no picker was started")
        val data = Intent().apply {
            // One Uri goes in data and several go in clipData, the way a multi-select picker
            // answers. With no Uris the result is RESULT_OK with an empty intent.
            if (uris.size == 1) setData(uris[0])
            if (uris.size > 1) {
                clipData = android.content.ClipData.newRawUri("", uris[0]).also { clip ->
                    uris.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
                }
            }
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** The history records as "TYPE:STATUS", read from the app's database. */
    fun records(): List<String> {
        // If the database file does not exist yet, there are no records, and that is not an error.
        val path = context.getDatabasePath("ai_enlarger_db").takeIf { it.exists() }?.path ?: return emptyList()
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            // Room creates the table with its first write; until then there is nothing to read.
            try {
                db.rawQuery("SELECT type, status FROM history_records", null)
            } catch (e: SQLiteException) {
                // This returns from records itself, and use still closes the database.
                return emptyList()
            }.use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)}:${c.getString(1)}" else null }.toList() }
        }
    }

    /** Every text on screen, in tree order. */
    fun texts(rule: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach { walk(it) }
        }
        // The unmerged tree keeps every text on the node that sets it.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    /** Draws the activity's window into a PNG (NATIVE graphics gives real pixels). */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // At least 1x1, because createBitmap rejects a zero size when the window has not been laid
        // out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
