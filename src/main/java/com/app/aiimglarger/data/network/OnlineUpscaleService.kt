/*
 * Turns one bitmap into a Flow of processing phases. The remote client uploads the image and
 * returns a task code. That code is polled until a download URL comes back, and the result is then
 * downloaded and emitted as Completed. Any other failure becomes a single Failed phase. Polling
 * and downloading run on Dispatchers.IO, with OnlineUpscaleStatusPoller and
 * OnlineUpscaleResultDownloader as the withContext blocks. Each receives this service, whose
 * internal client, constants and calculateInSampleSize are visible to them within the module.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.OkHttpClient

class OnlineUpscaleService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val remoteClient: OnlineUpscaleRemoteClient
) {

    companion object {
        const val TYPE_ENLARGER = 0
        private const val TAG = "OnlineUpscaleService"
        /**
         * Used as both the read and the write timeout, 120 s, so slow transfers of large images
         * are allowed.
         */
        private const val UPLOAD_TIMEOUT = 120000L
        internal const val MAX_CHECK_TIMEOUT = 120000L
        internal const val CHECK_INTERVAL = 3000L
    }

    /**
     * Connects within 30 s and reads or writes within 120 s; internal and not used directly in
     * this class.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Carries the decoded bitmap together with its width, height and raw bytes, all passed on
     * unchanged into Completed; as a data class, equality compares the ByteArray by reference.
     */
    internal data class DownloadResult(
        val bitmap: Bitmap,
        val actualWidth: Int,
        val actualHeight: Int,
        val imageData: ByteArray
    )

    fun processImage(
        bitmap: Bitmap,
        username: String,
        scaleRadio: Int
    ): Flow<PhotoAIService.ProcessingPhase> =
        channelFlow {
            try {
                send(PhotoAIService.ProcessingPhase.Uploading(0f))
                // The progress callback is not a suspend function, so it uses trySend; if the
                // channel buffer is full, that update is dropped instead of blocking the upload.
                val code = remoteClient.uploadImage(bitmap, username, scaleRadio) { progress ->
                    trySend(PhotoAIService.ProcessingPhase.Uploading(progress))
                }

                // The explicit 100 ensures collectors see a finished upload even if the callback
                // never reported it.
                send(PhotoAIService.ProcessingPhase.Uploading(100f))
                send(PhotoAIService.ProcessingPhase.Processing(code))

                val downloadUrl = checkStatusWithPolling(code, scaleRadio)

                send(PhotoAIService.ProcessingPhase.Downloading(0f))

                // Throttle download progress updates to steps of at least 5%
                var lastReportedProgress = 0f
                // For example, reports of 5.2, 7.0 and 10.3 emit 5.2 and 10.3 and skip 7.0, while
                // anything at 99.9 or above is always emitted; lastReportedProgress is captured
                // and updated by the lambda.
                val downloadResult = downloadImage(downloadUrl) { progress ->
                    if (progress - lastReportedProgress >= 5f || progress >= 99.9f) {
                        lastReportedProgress = progress
                        trySend(PhotoAIService.ProcessingPhase.Downloading(progress))
                    }
                }

                send(PhotoAIService.ProcessingPhase.Downloading(100f))

                send(
                    PhotoAIService.ProcessingPhase.Completed(
                        downloadResult.bitmap,
                        downloadUrl,
                        downloadResult.actualWidth,
                        downloadResult.actualHeight,
                        downloadResult.imageData
                    )
                )
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation propagating, since the coroutines
                // CancellationException is this JVM type, rather than reporting it as a Failed
                // phase.
                if (e is CancellationException) throw e
                Log.e(TAG, "处理失败: ${e.message}", e)
                send(PhotoAIService.ProcessingPhase.Failed(localizeUserFacingError(e.message)))
            }
        }

    // 单次状态检查（无循环）
    suspend fun checkStatusOnce(taskCode: String, scaleRadio: Int?): Pair<String, String> {
        return remoteClient.checkStatusOnce(taskCode, scaleRadio)
    }

    private suspend fun checkStatusWithPolling(taskCode: String, scaleRadio: Int): String =
        withContext(
            Dispatchers.IO,
            OnlineUpscaleStatusPoller(taskCode, this, scaleRadio)
        )

    private suspend fun downloadImage(
        url: String,
        progressCallback: (Float) -> Unit
    ): DownloadResult = withContext(
        Dispatchers.IO,
        OnlineUpscaleResultDownloader(url, this, progressCallback)
    )

    /**
     * Returns a divisor for the larger side, rounded up and not limited to powers of two: 4000 x
     * 3000 with maxSize 1024 gives ceil(3.906) = 4, and an image already within maxSize gives 1.
     */
    internal fun calculateInSampleSize(width: Int, height: Int, maxSize: Int): Int {
        val maxDimension = maxOf(width, height)
        if (maxDimension <= maxSize) return 1
        return ceil(maxDimension.toDouble() / maxSize).toInt()
    }

    /**
     * Branches are tried in order and the first match wins, so "upload timeout" maps to the
     * timeout string rather than the network one. A null or blank message falls back to the
     * generic failure string.
     */
    private fun localizeUserFacingError(rawMessage: String?): String {
        val message = rawMessage?.trim().orEmpty()
        if (message.isBlank()) {
            return context.getString(R.string.error_online_processing_failed)
        }

        val lower = message.lowercase(Locale.ROOT)
        return when {
            lower.contains("timeout") || message.contains("超时") -> {
                context.getString(R.string.error_online_processing_timeout)
            }
            lower.contains("auth") ||
                lower.contains("unauthorized") ||
                lower.contains("invalid api key") ||
                message.contains("接口鉴权失败") ||
                message.contains("请求参数无效") ||
                message.contains("缺少 data_enc") ||
                lower.contains("missing data_enc") ||
                message.contains("缺少任务号") ||
                lower.contains("missing task code") ||
                lower.contains("missing code") ||
                message.contains("上游处理失败") -> {
                context.getString(R.string.error_online_processing_failed)
            }
            lower.contains("network") ||
                lower.contains("http ") ||
                lower.contains("upload failed") ||
                lower.contains("status failed") ||
                lower.contains("request failed") ||
                lower.contains("download failed") ||
                message.contains("上传失败") ||
                message.contains("下载失败") ||
                message.contains("检查状态失败") ||
                message.contains("响应体为空") ||
                message.contains("图片数据为空") ||
                message.contains("服务器返回错误") -> {
                context.getString(R.string.error_online_network_failed)
            }
            lower.contains("processing failed") ||
                lower.contains("invalid image") ||
                lower.contains("image data is empty") ||
                message.contains("服务器处理失败") ||
                message.contains("图片解码失败") ||
                lower.contains("image decode failed") -> {
                context.getString(R.string.error_online_processing_failed)
            }
            // Unmatched Chinese text is replaced by the generic string unless the primary locale
            // is Chinese; any other unmatched message is shown as is.
            containsChinese(message) && !isChineseLocale() -> {
                context.getString(R.string.error_online_processing_failed)
            }
            else -> message
        }
    }

    private fun isChineseLocale(): Boolean {
        // Only the first configured locale's language code is compared, so region variants of
        // Chinese all count.
        return context.resources.configuration.locales[0]?.language == Locale.CHINESE.language
    }

    private fun containsChinese(value: String): Boolean {
        // Only Han-script characters count, so a message containing only full-width punctuation is
        // not treated as Chinese.
        return value.any { char ->
            Character.UnicodeScript.of(char.code) == Character.UnicodeScript.HAN
        }
    }
}
