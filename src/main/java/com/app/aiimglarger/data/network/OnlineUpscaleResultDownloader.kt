/*
 * Downloads the upscaled image at a given URL and decodes a size-limited preview Bitmap from it.
 * invoke makes one blocking OkHttp call on the service's client and buffers the whole body in
 * memory, reporting percent progress while it reads. It then decodes twice: once for bounds only,
 * and once with a sample size from the service. The result carries the preview, the
 * full-resolution width and height, and the raw bytes, so callers keep the original data while
 * showing a smaller image.
 */
package com.app.aiimglarger.data.network

import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

/**
 * 从URL下载图片（优化内存占用）
 */
internal class OnlineUpscaleResultDownloader(
    private val url: String,
    private val service: OnlineUpscaleService,
    private val progressCallback: (Float) -> Unit
) : suspend (CoroutineScope) -> OnlineUpscaleService.DownloadResult {

    override suspend fun invoke(scope: CoroutineScope): OnlineUpscaleService.DownloadResult {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = service.client.newCall(request).execute()
        // A non-success status closes the response so its connection is released, then fails the
        // download.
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

                // Progress is on a 0–100 scale, not 0–1: after 8192 of 32768 bytes it reports
                // 25.0.
                val progress = (bytesRead * 100f) / totalBytes
                progressCallback(progress)
            }

            byteArrayOutputStream.toByteArray()
        } else {
            // 如果总大小未知，回退到直接读取
            responseBody.bytes()
        }
        responseBody.close()

        // 3. 先读取图片尺寸（不加载完整图片数据）
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this call returns no Bitmap; only outWidth and outHeight
        // are filled.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, boundsOptions)
        val actualWidth = boundsOptions.outWidth
        val actualHeight = boundsOptions.outHeight

        // 4. 按采样率解码图片，原始尺寸另行返回
        val options = BitmapFactory.Options()
        options.inSampleSize = service.calculateInSampleSize(actualWidth, actualHeight, 2048) // 限制最大为 2048

        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
            ?: throw Exception("图片解码失败 - 数据可能不是有效的图片格式")

        return OnlineUpscaleService.DownloadResult(bitmap, actualWidth, actualHeight, imageBytes)
    }
}
