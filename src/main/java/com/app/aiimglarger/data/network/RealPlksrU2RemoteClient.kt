/*
 * Uploads a bitmap to a remote upscaling service and then reports the state of the resulting task.
 * uploadImage shrinks and JPEG-encodes the image, encrypts its request fields with
 * appProductCipher, and posts them as multipart form data, optionally wrapped to report upload
 * progress. It returns a task code read from the decrypted reply, which callers then pass to
 * checkStatusOnce. checkStatusOnce posts the encrypted code as JSON, decrypts the reply and turns
 * the first result path into a public URL. Both calls run on Dispatchers.IO and share one
 * OkHttpClient built per singleton instance.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

@Singleton
class RealPlksrU2RemoteClient @Inject constructor(
    private val appProductConfig: AppProductConfig,
    private val appProductCipher: AppProductCipher
) : OnlineUpscaleRemoteClient {

    companion object {
        private const val TAG = "RealPlksrU2Remote"
        private const val MODEL_REALPLKSR = "realplksr"
        private const val REQUEST_TYPE_IMAGE_EDIT = 7
        private const val UPLOAD_TIMEOUT = 120000L
        /**
         * Longest allowed image side in pixels; larger bitmaps are scaled down before encoding.
         */
        private const val UPLOAD_SIZE_LIMIT = 3000
    }

    /**
     * Reads and writes may take up to 120 s for large uploads and slow processing, while
     * connecting is capped at 30 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    override suspend fun uploadImage(
        bitmap: Bitmap,
        username: String,
        scaleRadio: Int,
        progressCallback: (Float) -> Unit
    ): String = withContext(Dispatchers.IO) {
        // Scaling is proportional to the longer side, so the aspect ratio is kept: a 6000x4000
        // bitmap gives ratio 3000/6000 = 0.5 and is sent as 3000x2000.
        val needsScale = bitmap.width > UPLOAD_SIZE_LIMIT || bitmap.height > UPLOAD_SIZE_LIMIT
        val uploadBitmap = if (needsScale) {
            val ratio = UPLOAD_SIZE_LIMIT.toFloat() / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true
            )
        } else bitmap
        // Encodes at JPEG quality 80; use closes the stream after the bytes are copied out.
        val jpegBytes = ByteArrayOutputStream().use { stream ->
            uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.toByteArray()
        }
        val params = appProductCipher.encryptPayload(
            mapOf(
                "type" to REQUEST_TYPE_IMAGE_EDIT,
                "selected_model" to MODEL_REALPLKSR,
                "scale_radio" to scaleRadio,
                "user_id" to username
            )
        )
        // The JPEG is written to a temporary file so that the multipart part can stream it from
        // disk.
        val tempFile = File.createTempFile("u2_upload_", ".jpg").apply {
            writeBytes(jpegBytes)
        }
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("params", params)
            .addFormDataPart(
                "file",
                "image.jpg",
                tempFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .build()
        // Only report progress when the total size is known
        val trackingBody = if (multipartBody.contentLength() > 0L) {
            // The wrapper reports the same length and content type as the multipart body, so the
            // request headers are unchanged.
            ProgressRequestBody(multipartBody, multipartBody.contentLength(), progressCallback)
        } else multipartBody
        val request = Request.Builder()
            .url("${appProductConfig.u2BaseUrl.trimEnd(*charArrayOf())}/upload")
            .post(trackingBody)
            .addHeader("X-Api-Key", appProductConfig.apiKey)
            .addHeader("X-Request-Id", UUID.randomUUID().toString())
            .addHeader("X-Client-Product", "app")
            .build()
        // The finally block removes the temporary file whether execute returns or throws, because
        // the body is only read while the request is sent.
        val response = try {
            client.newCall(request).execute()
        } finally {
            tempFile.delete()
        }
        if (!response.isSuccessful) {
            throw Exception(buildHttpError("", response.code, response.body?.string()))
        }
        val text = response.body?.string() ?: throw Exception("")
        val outer = JSONObject(text)
        // The JSON envelope carries its own code, so an HTTP 200 reply can still fail here, with
        // the server's msg as the exception text.
        if (outer.optInt("code") != 200) {
            throw Exception(outer.optString("msg", ""))
        }
        val encryptedData = outer.optString("").takeIf { it.isNotBlank() }
            ?: throw Exception("")
        // The decrypted payload holds the task code that checkStatusOnce later sends back.
        val decrypted = JSONObject(appProductCipher.decryptPayload(encryptedData))
        return@withContext decrypted.optString("code").takeIf { it.isNotBlank() }
            ?: throw Exception("")
    }

    override suspend fun checkStatusOnce(taskCode: String, scaleRadio: Int?): Pair<String, String> =
        withContext(Dispatchers.IO) {
            val encryptedParams = appProductCipher.encryptPayload(mapOf("code" to taskCode))
            val body = JSONObject().apply {
                put("params", encryptedParams)
            }.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("${appProductConfig.u2BaseUrl.trimEnd(*charArrayOf())}/status")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Api-Key", appProductConfig.apiKey)
                .addHeader("X-Request-Id", UUID.randomUUID().toString())
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                throw Exception(buildHttpError("", response.code, response.body?.string()))
            }
            val text = response.body?.string() ?: throw Exception("")
            val outer = JSONObject(text)
            if (outer.optInt("code") != 200) {
                // Unlike uploadImage, a failed envelope yields an "error" status instead of
                // throwing, so a polling caller sees a finished, failed task.
                return@withContext Pair("error", "")
            }
            val encryptedData = outer.optString("").takeIf { it.isNotBlank() }
                ?: return@withContext Pair("error", "")
            val decrypted = JSONObject(appProductCipher.decryptPayload(encryptedData))
            val status = decrypted.optString("status", "error")
            // Only the first download URL is used; a missing array gives an empty string.
            val rawUrl = decrypted.optJSONArray("downloadUrls")?.optString(0) ?: ""
            // A URL is built only for the "success" status; every other status is paired with an
            // empty URL.
            val downloadUrl = if (status == "success") normalizeDownloadUrl(rawUrl) else ""
            status to downloadUrl
        }

    // Turns a relative or server-local result path into a public download URL
    private fun normalizeDownloadUrl(rawUrl: String): String {
        if (rawUrl.isBlank()) return ""
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            return rawUrl
        }
        val normalized = rawUrl.replace('\\', '/')
        val filename = normalized.substringAfterLast('/')
        return if (normalized.contains("/results/") && filename.isNotBlank()) {
            "${appProductConfig.u2ResultsPublicBaseUrl.trimEnd(*charArrayOf())}/$filename"
        } else {
            "${appProductConfig.u2ResultsPublicBaseUrl.trimEnd(*charArrayOf())}/${rawUrl.trimStart(*charArrayOf())}"
        }
    }

    private fun buildHttpError(prefix: String, code: Int, body: String?): String {
        // A null or non-JSON body makes the parse throw; runCatching turns that into a null
        // detail, and a blank msg is treated the same way.
        val detail = runCatching {
            JSONObject(body.orEmpty()).optString("msg")
        }.getOrNull()?.takeIf { it.isNotBlank() }

        // A server msg, when present, is used in place of the fixed text for 400, 502 and other
        // codes.
        return when (code) {
            400 -> detail ?: "$prefix: 请求参数无效"
            401 -> "$prefix"
            502 -> detail ?: "$prefix: 上游处理失败"
            else -> detail ?: "$prefix: HTTP $code"
        }
    }

    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val totalBytes: Long,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        /**
         * uploaded is local to each writeTo call, so the count starts again at zero if the body is
         * written a second time.
         */
        override fun writeTo(sink: BufferedSink) {
            var uploaded = 0L
            val progressSink = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    uploaded += byteCount
                    // Progress is a percentage of the known total: 512 of 2048 bytes gives 25.0,
                    // and the result is clamped to 0 to 100.
                    onProgress((uploaded * 100f / totalBytes).coerceIn(0f, 100f))
                }
            }.buffer()
            delegate.writeTo(progressSink)
            // The final flush pushes buffered bytes through the counting sink into the real sink;
            // without it the last bytes would stay buffered, and progress would not reach 100
            // before writeTo returns.
            progressSink.flush()
        }
    }
}
