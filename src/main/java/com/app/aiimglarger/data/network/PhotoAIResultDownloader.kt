/*
 * Downloads a PhotoAI result image from a URL and decodes a downsampled preview while keeping the
 * full data. invoke makes one blocking request on the service's OkHttp client and buffers the
 * body, reporting 0–100 progress when the length is known. A bounds-only decode reads the real
 * dimensions, and a second decode uses the service's sample size for a 2048 limit. It returns the
 * preview, the original width and height, and the raw bytes, logging each stage under the
 * PhotoAIService tag.
 */
package com.app.aiimglarger.data.network

import android.graphics.BitmapFactory
import android.util.Log

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

/**
 * 从URL下载图片（优化内存占用）
 */
internal class PhotoAIResultDownloader(
    private val url: String,
    private val service: PhotoAIService,
    private val progressCallback: (Float) -> Unit
) : suspend (CoroutineScope) -> PhotoAIService.DownloadResult {

    override suspend fun invoke(scope: CoroutineScope): PhotoAIService.DownloadResult {
        Log.i("PhotoAIService", "📥 下载图片")
        Log.d("PhotoAIService", "   URL: $url")

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = service.client.newCall(request).execute()
        // Closing before the throw releases the connection on any non-success status.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("下载失败: HTTP ${response.code}")
        }

        val responseBody = response.body ?: throw Exception("图片数据为空")

        // 1. 获取总大小
        val totalBytes = responseBody.contentLength()

        // 2. 分块读取，每次读取后回调下载进度
        val imageBytes = if (totalBytes > 0) {
            val source = responseBody.source()
            val byteArrayOutputStream = ByteArrayOutputStream()
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)
            var bytesRead = 0L
            var readBytes: Int

            while (source.read(buffer).also { readBytes = it } != -1) {
                byteArrayOutputStream.write(buffer, 0, readBytes)
                bytesRead += readBytes

                val progress = (bytesRead * 100f) / totalBytes
                progressCallback(progress)
            }

            byteArrayOutputStream.toByteArray()
        } else {
            // 如果总大小未知，回退到直接读取
            responseBody.bytes()
        }
        responseBody.close()

        Log.d("PhotoAIService", "   下载数据大小: ${imageBytes.size / 1024}KB")
        // Headers stay readable on the Response after its body has been closed.
        Log.d("PhotoAIService", "   Content-Type: ${response.header("Content-Type")}")

        // 3. 先读取图片尺寸（不加载完整图片数据）
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This call returns no Bitmap; if the bytes are not a decodable image, the out fields stay
        // -1.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, boundsOptions)
        val actualWidth = boundsOptions.outWidth
        val actualHeight = boundsOptions.outHeight

        val inSampleSize = service.calculateInSampleSize(actualWidth, actualHeight, 2048) // 限制最大为 2048

        Log.d("PhotoAIService", "   实际尺寸: ${actualWidth}×${actualHeight}, inSampleSize: $inSampleSize")

        // 4. 按采样率解码预览图，原始尺寸另行返回
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize

        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            ?: throw Exception("图片解码失败 - 数据可能不是有效的图片格式")

        Log.i("PhotoAIService", "✅ 下载完成 - 实际尺寸: ${actualWidth}×${actualHeight}, 预览: ${bitmap.width}×${bitmap.height}")
        return PhotoAIService.DownloadResult(bitmap, actualWidth, actualHeight, imageBytes)
    }
}
