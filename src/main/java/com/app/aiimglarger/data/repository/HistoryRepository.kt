/*
 * Keeps a local history of AI image jobs as DAO rows plus JPEG files under the app's private files
 * directory. createRecord writes a small thumbnail and a larger comparison copy, then inserts a
 * PROCESSING row. updateStatus and refreshFromServer later move that row to a final status.
 * refreshFromServer polls each pending job once through one of two network services and cancels
 * jobs older than the TTL. Result images are cached by writing to a ".tmp" file and then renaming
 * it, so a half-written file never carries the final name.
 */
package com.app.aiimglarger.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.local.dao.HistoryDao
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.OnlineUpscaleService
import com.app.aiimglarger.data.network.PhotoAIService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex

/**
 * 历史记录仓库
 * 
 * 负责历史记录的 CRUD 操作，管理数据库记录和本地图片文件
 */
@Singleton
class HistoryRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val historyDao: HistoryDao,
    // 🎯 注入在线超分服务和手机端 AI 服务，用于刷新时查询最新状态
    private val onlineUpscaleService: OnlineUpscaleService,
    private val photoAIService: PhotoAIService
) {
    
    /**
     * The three directory names sit under context.filesDir; THUMBNAIL_SIZE and ORIGINAL_SIZE bound
     * the longer edge of the saved bitmaps in pixels.
     */
    companion object {
        private const val TAG = "HistoryRepository"
        private const val THUMBNAIL_DIR = "history_thumbnails"
        private const val ORIGINAL_DIR = "history_originals"
        private const val RESULT_DIR = "history_results"
        private const val THUMBNAIL_SIZE = 200
        private const val ORIGINAL_SIZE = 1024  // 原图缓存大小，用于对比
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms; refreshFromServer compares each record's createTime
         * age against this value.
         */
        const val SERVER_IMAGE_TTL_MS = 6 * 60 * 60 * 1000L  // 6小时，超时仍未完成的记录标记为 CANCELLED
    }

    /**
     * Mutexes keyed by string in a ConcurrentHashMap, so concurrent coroutines can look up or
     * insert entries without extra locking; it lives as long as this singleton.
     */
    internal val resultCacheLocks = ConcurrentHashMap<String, Mutex>()
    
    /**
     * 获取所有历史记录
     */
    fun getAllRecords(): Flow<List<HistoryRecord>> {
        // Returns the DAO's Flow directly, so collectors receive a new list whenever the table
        // changes.
        return historyDao.getAllRecords()
    }
    
    /**
     * 按类型获取历史记录
     */
    fun getRecordsByType(type: PhotoAIType): Flow<List<HistoryRecord>> {
        return historyDao.getRecordsByType(type)
    }
    
    /**
     * 根据 ID 获取记录
     */
    suspend fun getRecordById(id: String): HistoryRecord? {
        return historyDao.getRecordById(id)
    }
    
    /**
     * 创建新的历史记录
     * 保存原始图片和缩略图到本地
     * 
     * @param thumbnail 用于显示的缩略图/压缩图（约200px）
     * @param code 服务端任务code
     * @param type AI功能类型
     * @param scaleRadio 放大倍数
     * @param originalWidth 原始图片宽度
     * @param originalHeight 原始图片高度
     * @return 创建的记录ID
     */
    suspend fun createRecord(
        thumbnail: Bitmap,
        code: String,
        type: PhotoAIType,
        scaleRadio: Int? = null,
        originalWidth: Int = 0,
        originalHeight: Int = 0
    ): String {
        // The same input bitmap feeds both saveThumbnail and saveOriginal, which is why neither of
        // them recycles the caller's bitmap. A thumbnail write failure propagates and no row is
        // inserted. A failed comparison copy only leaves originalPath as "".
        return withContext(Dispatchers.IO) {
            val recordId = UUID.randomUUID().toString()
            
            // 保存缩略图（压缩后的图片用于显示）
            val thumbnailPath = saveThumbnail(thumbnail, recordId)
            
            // 保存原始图片缓存（用于对比）
            val originalPath = saveOriginal(thumbnail, recordId)
            
            // 创建记录
            val record = HistoryRecord(
                id = recordId,
                code = code,
                type = type,
                status = ProcessingStatus.PROCESSING,
                thumbnailPath = thumbnailPath,
                originalPath = originalPath,
                scaleRadio = scaleRadio,
                originalWidth = originalWidth,
                originalHeight = originalHeight
            )
            
            // The row is inserted only after both files are written, so its paths point at files
            // that already exist.
            historyDao.insertRecord(record)
            Log.d(TAG, "创建历史记录: id=$recordId, code=$code, type=$type")
            
            recordId
        }
    }
    
    /**
     * 更新记录状态
     */
    suspend fun updateStatus(id: String, status: ProcessingStatus, resultUrl: String? = null) {
        withContext(Dispatchers.IO) {
            // An unknown id is a silent no-op. A null resultUrl keeps the stored URL, so a
            // status-only update never clears an earlier result link.
            val record = historyDao.getRecordById(id) ?: return@withContext
            val updatedRecord = record.copy(
                status = status,
                resultUrl = resultUrl ?: record.resultUrl
            )
            historyDao.updateRecord(updatedRecord)
            Log.d(TAG, "更新历史记录状态: id=$id, status=$status")
        }
    }
    
    suspend fun cacheResultIfNeeded(
        id: String,
        resultUrl: String,
        imageData: ByteArray? = null
    ): HistoryRecord? {
        // The work is done by a HistoryResultCacher built from the URL, the optional raw bytes,
        // this repository and the record id. It runs on the IO dispatcher, and its HistoryRecord?
        // is returned as is.
        return withContext(
            Dispatchers.IO,
            HistoryResultCacher(resultUrl, imageData, this, id)
        )
    }
    
    /**
     * 删除记录（同时删除缩略图与本地结果缓存）
     */
    suspend fun deleteRecord(record: HistoryRecord) {
        // Deletion failures are swallowed by deleteThumbnailFile, so the DB row is removed even if
        // a file stays on disk. Empty optional paths are skipped.
        deleteThumbnailFile(record.thumbnailPath)
        if (record.originalPath.isNotEmpty()) {
            deleteThumbnailFile(record.originalPath)  // 复用删除方法
        }
        if (record.localResultPath.isNotEmpty()) {
            deleteThumbnailFile(record.localResultPath)
        }
        historyDao.deleteRecord(record)
    }
    
    /**
     * 清空所有记录
     */
    suspend fun deleteAllRecords() {
        // 删除所有缩略图文件
        val thumbnailDir = getThumbnailDir()
        // Whole directories are removed rather than files one by one. The get*Dir helpers recreate
        // them on their next call.
        if (thumbnailDir.exists()) {
            thumbnailDir.deleteRecursively()
        }
        // 删除所有原图文件
        val originalDir = getOriginalDir()
        if (originalDir.exists()) {
            originalDir.deleteRecursively()
        }
        val resultDir = getResultDir()
        if (resultDir.exists()) {
            resultDir.deleteRecursively()
        }
        // Rows are cleared after the files, so one call removes both the images and the records.
        historyDao.deleteAllRecords()
    }
    
    /**
     * 获取缩略图目录
     */
    private fun getThumbnailDir(): File {
        // Each directory helper creates its folder on demand, so callers can write into the
        // returned File at once.
        val dir = File(context.filesDir, THUMBNAIL_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
    
    /**
     * 获取原图目录
     */
    private fun getOriginalDir(): File {
        val dir = File(context.filesDir, ORIGINAL_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private fun getResultDir(): File {
        val dir = File(context.filesDir, RESULT_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
    
    /**
     * 保存缩略图到本地
     */
    private suspend fun saveThumbnail(bitmap: Bitmap, id: String): String {
        return withContext(Dispatchers.IO) {
            // scaledBitmap is the input itself when no scaling was needed. The finally block
            // recycles only a separate copy, leaving the caller's bitmap usable by saveOriginal.
            val scaledBitmap = scaleThumbnail(bitmap)
            val file = File(getThumbnailDir(), "$id.jpg")
            
            try {
                // JPEG quality 85 for the small display copy. An IO error here is not caught and
                // propagates to createRecord.
                FileOutputStream(file).use { out ->
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                }
                file.absolutePath
            } finally {
                if (scaledBitmap != bitmap) {
                    scaledBitmap.recycle()
                }
            }
        }
    }
    
    /**
     * 保存原始图片到本地（用于对比显示）
     * 压缩到较大尺寸但比原图小，保持质量用于对比
     */
    private suspend fun saveOriginal(bitmap: Bitmap, id: String): String {
        return withContext(Dispatchers.IO) {
            // Unlike saveThumbnail, failures here are caught, logged and turned into an empty
            // path, so record creation goes on without a comparison image.
            val scaledBitmap = scaleOriginal(bitmap)
            val file = File(getOriginalDir(), "${id}_orig.jpg")
            
            try {
                FileOutputStream(file).use { out ->
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                file.absolutePath
            } catch (e: Exception) {
                Log.w(TAG, "保存原图失败: ${e.message}")
                ""
            } finally {
                if (scaledBitmap != bitmap) {
                    scaledBitmap.recycle()
                }
            }
        }
    }
    
    /**
     * 缩放缩略图
     */
    private fun scaleThumbnail(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val maxSize = maxOf(width, height)
        
        // Images whose longer edge is already 200 px or less are returned unchanged, so they are
        // never upscaled.
        if (maxSize <= THUMBNAIL_SIZE) {
            return bitmap
        }
        
        // Example: 4000×3000 gives scale 200/4000 = 0.05 and a result of 200×150. For 4000×10, 10
        // × 0.05 = 0.5 truncates to 0 and coerceAtLeast keeps it at 1.
        val scale = THUMBNAIL_SIZE.toFloat() / maxSize
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 缩放原图（保持较大尺寸用于对比）
     */
    private fun scaleOriginal(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val maxSize = maxOf(width, height)
        
        // Same scheme with a 1024 px bound. For example, 2048×1536 gives scale 0.5 and 1024×768.
        // Smaller images are kept as they are.
        if (maxSize <= ORIGINAL_SIZE) {
            return bitmap
        }
        
        val scale = ORIGINAL_SIZE.toFloat() / maxSize
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    /**
     * 删除缩略图文件
     */
    private fun deleteThumbnailFile(path: String) {
        try {
            // Any exception is ignored, and File.delete's false result is not checked either.
            File(path).delete()
        } catch (e: Exception) {
            // 忽略删除失败
        }
    }

    /**
     * Strips any query and fragment before taking the text after the last dot, case-insensitively.
     * "a.PNG?sig=1" gives "png". Anything other than png or webp, including "jpeg" or no extension
     * at all, maps to "jpg".
     */
    internal fun inferFileExtension(source: String): String {
        val cleanSource = source.substringBefore('?').substringBefore('#')
        val extension = cleanSource.substringAfterLast('.', "").lowercase()
        return when (extension) {
            "png" -> "png"
            "webp" -> "webp"
            else -> "jpg"
        }
    }

    /**
     * Returns the absolute path of the cached file, or "" when writing fails. An existing
     * non-empty final file is reused without writing the new bytes.
     */
    internal fun saveResultBytesAtomically(id: String, imageData: ByteArray, extension: String): String {
        val directory = getResultDir()
        val finalFile = File(directory, "${id}_result.$extension")
        val tempFile = File(directory, "${id}_result.$extension.tmp")

        if (finalFile.exists() && finalFile.length() > 0L) {
            return finalFile.absolutePath
        }

        return try {
            // A leftover ".tmp" from an interrupted earlier write is removed so it is never
            // appended to or renamed into place.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            FileOutputStream(tempFile).use { output ->
                output.write(imageData)
                // fd.sync forces the bytes to storage before the rename, so the final name never
                // points at data still buffered in memory.
                output.fd.sync()
            }
            moveTempFileIntoPlace(tempFile, finalFile)
            finalFile.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "写入结果缓存失败: ${e.message}")
            tempFile.delete()
            ""
        }
    }

    /**
     * Follows the same temp-then-rename scheme as saveResultBytesAtomically, with the bytes read
     * from an HTTP connection instead of memory.
     */
    internal fun downloadResultAtomically(id: String, resultUrl: String, extension: String): String {
        val directory = getResultDir()
        val finalFile = File(directory, "${id}_result.$extension")
        val tempFile = File(directory, "${id}_result.$extension.tmp")

        if (finalFile.exists() && finalFile.length() > 0L) {
            return finalFile.absolutePath
        }

        var connection: HttpURLConnection? = null
        return try {
            if (tempFile.exists()) {
                tempFile.delete()
            }
            connection = (URL(resultUrl).openConnection() as HttpURLConnection).apply {
                // The connect timeout is 15 s and the read timeout is 60 s. Redirects are followed
                // by HttpURLConnection itself.
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            // Any non-2xx code throws through error(), lands in the catch below, deletes the temp
            // file and returns "".
            if (connection.responseCode !in 200..299) {
                error("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            moveTempFileIntoPlace(tempFile, finalFile)
            finalFile.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "下载结果缓存失败: ${e.message}")
            tempFile.delete()
            ""
        } finally {
            // The connection is disconnected on both success and failure.
            connection?.disconnect()
        }
    }

    private fun moveTempFileIntoPlace(tempFile: File, finalFile: File) {
        // The existing target is deleted first because renameTo can fail when the destination
        // exists. If the rename still fails, the bytes are copied over and the temp file is
        // removed.
        if (finalFile.exists()) {
            finalFile.delete()
        }
        if (!tempFile.renameTo(finalFile)) {
            tempFile.copyTo(finalFile, overwrite = true)
            tempFile.delete()
        }
    }
    
    /**
     * 🎯 刷新所有未完成状态的历史记录
     * 
     * 逐个查询每条记录的状态，更新本地数据库。
     */
    suspend fun refreshFromServer(username: String = "android_user") {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "🔄 开始刷新历史记录...")
            // Only records the DAO reports as pending are polled, and each one is queried once, in
            // sequence.
            val pending = historyDao.getPendingRecords()
            if (pending.isEmpty()) {
                Log.d(TAG, "无未完成记录，跳过")
                return@withContext
            }
            Log.d(TAG, "共 ${pending.size} 条未完成记录，逐个查询状态")

            val now = System.currentTimeMillis()
            var updatedCount = 0

            for (record in pending) {
                val age = now - record.createTime
                // Records older than the TTL are set to CANCELLED locally without any network
                // call.
                if (age > SERVER_IMAGE_TTL_MS) {
                    historyDao.updateRecord(record.copy(status = ProcessingStatus.CANCELLED))
                    updatedCount++
                    Log.w(TAG, "⏰ code=${record.code} 超过6小时仍未完成，本地标记为 CANCELLED")
                    continue
                }

                try {
                    // ENLARGER, UPSCALE and BATCH_UPSCALE are polled through onlineUpscaleService.
                    // All other types go to photoAIService with a numeric code: 1 for ENHANCE,
                    // SHARPEN and FILTER, 3 for RETOUCH, and otherwise the type's serialNumber.
                    val useOnline = record.type == PhotoAIType.ENLARGER ||
                        record.type == PhotoAIType.UPSCALE ||
                        record.type == PhotoAIType.BATCH_UPSCALE
                    val photoAITypeCode = when (record.type) {
                        PhotoAIType.ENLARGER, PhotoAIType.UPSCALE, PhotoAIType.BATCH_UPSCALE -> 0
                        PhotoAIType.ENHANCE, PhotoAIType.SHARPEN, PhotoAIType.FILTER -> 1
                        PhotoAIType.RETOUCH -> 3
                        else -> record.type.serialNumber
                    }

                    val (statusValue, resultUrl) = if (useOnline) {
                        onlineUpscaleService.checkStatusOnce(record.code, record.scaleRadio)
                    } else {
                        photoAIService.checkStatusOnce(record.code, photoAITypeCode, record.scaleRadio)
                    }

                    // Both "timeout" and "removed" become CANCELLED. Any unrecognised string gives
                    // null, and that record is left untouched.
                    val newStatus = when (statusValue) {
                        "success" -> ProcessingStatus.SUCCESS
                        "processing" -> ProcessingStatus.PROCESSING
                        "waiting" -> ProcessingStatus.WAITING
                        "failed" -> ProcessingStatus.FAILED
                        "timeout" -> ProcessingStatus.CANCELLED
                        "removed" -> ProcessingStatus.CANCELLED
                        else -> null
                    }

                    // SUCCESS with a non-blank URL goes through updateStatus, which re-reads the
                    // row, and then through cacheResultIfNeeded, so the result image is cached
                    // locally as well.
                    if (newStatus != null && resultUrl.isNotBlank() && newStatus == ProcessingStatus.SUCCESS) {
                        updateStatus(record.id, ProcessingStatus.SUCCESS, resultUrl)
                        cacheResultIfNeeded(record.id, resultUrl)
                        updatedCount++
                        Log.d(TAG, "更新 code=${record.code}: ${record.status} -> SUCCESS, url=$resultUrl")
                    } else if (newStatus != null && (newStatus != record.status || (resultUrl.isNotBlank() && resultUrl != record.resultUrl))) {
                        val finalUrl = if (resultUrl.isBlank()) record.resultUrl else resultUrl
                        historyDao.updateRecord(record.copy(status = newStatus, resultUrl = finalUrl))
                        updatedCount++
                        Log.d(TAG, "更新 code=${record.code}: ${record.status} -> $newStatus, url=$finalUrl")
                    }
                } catch (e: Exception) {
                    // A failure for one record is logged and the loop moves on to the next.
                    // updatedCount counts only the records actually written.
                    Log.w(TAG, "查询 code=${record.code} 失败: ${e.message}")
                }
            }

            Log.i(TAG, "✅ 刷新完成，共更新 $updatedCount 条记录")
        }
    }

}
