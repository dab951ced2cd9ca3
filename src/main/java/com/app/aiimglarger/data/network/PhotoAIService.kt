/*
 * Runs an online image job as a cold Flow of ProcessingPhase values. processImage uploads the
 * bitmap through PhotoAIRemoteClient to get a task code, polls that code until a result URL comes
 * back, then downloads the result. Polling and downloading run on Dispatchers.IO in helper objects
 * that are handed this service, which exposes checkStatusOnce, the shared OkHttpClient and
 * calculateInSampleSize. The phases are emitted in step order. Any failure other than cancellation
 * ends the flow with one Failed phase, whose message is mapped to a localized string resource.
 */
package com.app.aiimglarger.data.network

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.R
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.OkHttpClient

/**
 * 在线 AI 图片处理服务
 *
 * 三步异步流程：
 * 1. Upload  → 上传图片，服务端返回 taskCode
 * 2. Check   → 轮询 taskCode，直到得到结果 URL
 * 3. Result  → 从 result URL 下载最终图片
 */
class PhotoAIService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val remoteClient: PhotoAIRemoteClient
) {

    /**
     * Connect may take 30 s, and reads and writes may each stall for up to UPLOAD_TIMEOUT, which
     * is 120000 ms because those timeouts are given in milliseconds.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    // ── 进度回调类型 ──

    sealed class ProcessingPhase {
        data class Uploading(val progress: Float) : ProcessingPhase()   // 0-100
        data class Processing(val taskCode: String) : ProcessingPhase()
        data class Downloading(val progress: Float) : ProcessingPhase() // 0-100
        // Width and height default to the bitmap's own size, but processImage always passes the
        // values reported by the download step.
        data class Completed(
            val bitmap: Bitmap,
            val resultUrl: String,
            val actualWidth: Int = bitmap.width,
            val actualHeight: Int = bitmap.height,
            val imageData: ByteArray = byteArrayOf()
        ) : ProcessingPhase()
        data class Failed(val error: String) : ProcessingPhase()
        object Cancelled : ProcessingPhase()
    }

    /**
     * 完整的三步处理流水线
     *
     * @param bitmap     源图片
     * @param type       操作类型：0=放大, 1=锐化, 3=修复
     * @param username   认证凭据
     * @param scaleRadio 放大倍数
     * @return Flow 发出处理进度和最终结果
     */
    fun processImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int? = null
    ): Flow<ProcessingPhase> = channelFlow {
        // One try spans all three steps, so a failure at any step ends the flow with a single
        // Failed phase instead of an exception.
        try {
            // ── Step 1: Upload ──
            send(ProcessingPhase.Uploading(0f))
            // The progress callback is a plain lambda that cannot suspend, so it uses trySend,
            // which never waits and may drop a value.
            val taskCode = uploadImage(bitmap, type, username, scaleRadio) { progress ->
                trySend(ProcessingPhase.Uploading(progress))
            }
            // Uploading(100) is sent once the upload returns, whatever the last callback value
            // was.
            send(ProcessingPhase.Uploading(100f))

            // ── Step 2: Check ──
            send(ProcessingPhase.Processing(taskCode))
            val resultUrl = checkStatusWithPolling(taskCode, type, scaleRadio)

            // ── Step 3: Download Result ──
            send(ProcessingPhase.Downloading(0f))
            var lastReportedProgress = 0f
            val downloaded = downloadImage(resultUrl) { progress ->
                if (progress - lastReportedProgress >= 5f || progress >= 99.9f) {
                    lastReportedProgress = progress
                    trySend(ProcessingPhase.Downloading(progress))
                }
            }
            send(ProcessingPhase.Downloading(100f))
            send(
                ProcessingPhase.Completed(
                    bitmap = downloaded.bitmap,
                    resultUrl = resultUrl,
                    actualWidth = downloaded.actualWidth,
                    actualHeight = downloaded.actualHeight,
                    imageData = downloaded.imageData
                )
            )

        } catch (e: Throwable) {
            // Rethrowing cancellation lets the collector or scope stop the flow instead of having
            // it reported as Failed.
            if (e is CancellationException) throw e
            Log.e(TAG, "处理失败: ${e.message}", e)
            send(ProcessingPhase.Failed(localizeUserFacingError(e.message)))
        }
    }

    // ── Step 1: 上传图片 ──

    private suspend fun uploadImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int?,
        progressCallback: (Float) -> Unit
    ): String {
        return remoteClient.uploadImage(bitmap, type, username, scaleRadio, progressCallback)
    }

    // ── Step 2: 轮询检查状态 ──

    private suspend fun checkStatusWithPolling(
        taskCode: String,
        type: Int,
        scaleRadio: Int?
    ): String = withContext(
        Dispatchers.IO,
        PhotoAIStatusPoller(taskCode, this, type, scaleRadio)
    )

    /**
     * Makes a single status request through remoteClient. It is public because the poller built in
     * checkStatusWithPolling is handed this service rather than the client.
     */
    suspend fun checkStatusOnce(taskCode: String, type: Int, scaleRadio: Int?): Pair<String, String> =
        remoteClient.checkStatusOnce(taskCode, type, scaleRadio)

    // ── Step 3: 下载处理结果 ──

    internal data class DownloadResult(
        val bitmap: Bitmap,
        val actualWidth: Int,
        val actualHeight: Int,
        val imageData: ByteArray
    )

    /**
     * PhotoAIResultDownloader is passed as the block of withContext, so it runs as a suspend
     * function on Dispatchers.IO, and its DownloadResult is returned here.
     */
    private suspend fun downloadImage(
        resultUrl: String,
        progressCallback: (Float) -> Unit
    ): DownloadResult = withContext(
        Dispatchers.IO,
        PhotoAIResultDownloader(resultUrl, this, progressCallback)
    )

    /**
     * Returns the divisor that brings the longest side to at most maxDim, rounded up and not to a
     * power of two: 4000 with maxDim 2048 gives ceil(1.95) = 2, while 5000 gives ceil(2.44) = 3.
     */
    internal fun calculateInSampleSize(width: Int, height: Int, maxDim: Int): Int {
        val largestSide = max(width, height)
        if (largestSide <= maxDim) return 1
        return ceil(largestSide / maxDim.toDouble()).toInt()
    }

    /**
     * Rules are checked in order, so a message naming both a timeout and the network maps to the
     * timeout text; null or blank input maps to the generic failure text.
     */
    private fun localizeUserFacingError(rawMessage: String?): String {
        val normalized = rawMessage?.trim().orEmpty()
        if (normalized.isBlank()) {
            return context.getString(R.string.error_online_processing_failed)
        }

        val lower = normalized.lowercase()
        return when {
            lower.contains("timeout") || normalized.contains("超时") ->
                context.getString(R.string.error_online_processing_timeout)

            lower.contains("network") ||
            lower.contains("http ") ||
            lower.contains("upload failed") ||
            lower.contains("download failed") ||
            normalized.contains("上传失败") ||
            normalized.contains("下载失败") ||
            normalized.contains("检查状态失败") ||
            normalized.contains("响应体为空") ||
            normalized.contains("服务器返回错误") ->
                context.getString(R.string.error_online_network_failed)

            lower.contains("processing failed") ||
            normalized.contains("服务器处理失败") ||
            normalized.contains("图片解码失败") ||
            lower.contains("image decode failed") ->
                context.getString(R.string.error_online_processing_failed)

            // Chinese text that matched no rule is replaced by the generic message unless the
            // device language is Chinese; any other message is shown as it came.
            containsChinese(normalized) && !isChineseLocale() ->
                context.getString(R.string.error_online_processing_failed)

            else -> normalized
        }
    }

    private fun isChineseLocale(): Boolean {
        // Only the first configured locale is checked, and since just the language code is
        // compared, any Chinese region counts.
        val locale = context.resources.configuration.locales[0]
        return locale?.language == Locale.CHINESE.language
    }

    /**
     * True if any character is in the Han script, so a single Chinese character in an otherwise
     * English message is enough.
     */
    private fun containsChinese(value: String): Boolean =
        value.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

    companion object {
        private const val BASE_URL = "https://api.photo-service.example/api/PhotoAI"
        /**
         * These are internal, so other code in this module can read them, unlike the private
         * constants here.
         */
        internal const val CHECK_INTERVAL = 4000L
        internal const val MAX_CHECK_TIMEOUT = 300000L
        private const val UPLOAD_TIMEOUT = 120000L
        private const val TAG = "PhotoAIService"

        // 操作类型常量
        const val TYPE_ENLARGER = 0   // 图像放大
        const val TYPE_SHARPEN = 1    // 清晰修复
        const val TYPE_RETOUCH = 3    // 人像美颜
    }
}
