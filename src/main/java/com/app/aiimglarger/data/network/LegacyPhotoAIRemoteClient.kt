/*
 * Uploads a bitmap to a remote photo-processing endpoint and checks a task's status, with request
 * parameters encrypted by the injected cipher. uploadImage downscales oversized images, compresses
 * them to JPEG, writes them to a temp file, and posts a multipart form holding the file and the
 * encrypted params. It wraps the body to report upload progress and returns the "code" string from
 * the JSON "data" object. checkStatusOnce posts the task code inside an encrypted JSON payload and
 * maps the reply to a status and URL pair. Both calls run on the IO dispatcher and share one
 * OkHttpClient.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

@Singleton
class LegacyPhotoAIRemoteClient @Inject constructor(
    private val requestCipher: PhotoAIRequestCipher
) : PhotoAIRemoteClient {
    companion object {
        /**
         * The custom getter re-reads the photoai.baseUrl system property on every access, so a
         * change to it affects later requests; the built-in default applies only when the property
         * is unset.
         */
        private val BASE_URL get() = System.getProperty("photoai.baseUrl") ?: "https://app.vheer.com/api/PhotoAI"
        private const val TAG = "LegacyPhotoAIRemote"
        private const val UPLOAD_TIMEOUT = 120000L
        /**
         * Maximum pixels allowed on either side before the image is downscaled for upload.
         */
        private const val UPLOAD_SIZE_LIMIT = 3000
    }

    /**
     * Connect timeout is 30 seconds, while read and write use UPLOAD_TIMEOUT in milliseconds,
     * which is 120 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    override suspend fun uploadImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int?,
        progressCallback: (Float) -> Unit
    ): String = withContext(Dispatchers.IO) {
        Log.i(TAG, "📤 上传图片 - type: $type, username: $username, scale: $scaleRadio")

        val finalBitmap = if (bitmap.width > UPLOAD_SIZE_LIMIT || bitmap.height > UPLOAD_SIZE_LIMIT) {
            // The longer side is scaled to exactly the limit, and the aspect ratio is kept; for
            // example, 4000×2000 gives ratio 0.75 and a 3000×1500 result, and toInt truncation
            // stops either side going over the limit.
            val ratio = UPLOAD_SIZE_LIMIT.toFloat() / max(bitmap.width, bitmap.height)
            val targetWidth = (bitmap.width * ratio).toInt()
            val targetHeight = (bitmap.height * ratio).toInt()
            Log.i(TAG, "📐 上传前缩至服务端限制: ${bitmap.width}×${bitmap.height} → ${targetWidth}×${targetHeight}")
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        } else {
            bitmap
        }

        val imageBytes = ByteArrayOutputStream().use { output ->
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
            output.toByteArray()
        }

        Log.i(TAG, "   图片大小: ${String.format("%.1f", imageBytes.size / 1024.0 / 1024.0)}MB, 尺寸: ${finalBitmap.width}×${finalBitmap.height}")

        val params = mutableMapOf<String, Any>(
            "type" to type,
            "username" to username
        )
        // scaleRadio is sent only for type 0, so any other type drops it even when non-null.
        if (type == 0 && scaleRadio != null) {
            params["scaleRadio"] = scaleRadio
        }
        val encryptedParams = requestCipher.encryptParams(params)

        // The temp file is deleted once execute() returns or throws.
        val tempFile = File.createTempFile("upload_", ".jpg")
        tempFile.writeBytes(imageBytes)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "image.jpg",
                tempFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .addFormDataPart("params", encryptedParams)
            .build()

        // contentLength() can return -1 when the size is unknown, and progress is then not
        // reported, which keeps the percentage calculation from dividing by a non-positive total.
        val totalBytes = requestBody.contentLength()
        val progressRequestBody = if (totalBytes > 0) {
            ProgressRequestBody(requestBody, totalBytes, progressCallback)
        } else {
            requestBody
        }

        val request = Request.Builder()
            .url("$BASE_URL/Upload")
            .post(progressRequestBody)
            .addHeader("Accept", "application/json")
            .build()

        val response = try {
            client.newCall(request).execute()
        } finally {
            tempFile.delete()
        }

        // An HTTP failure closes the response and throws with the status code, before any body is
        // read.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("上传失败: HTTP ${response.code}")
        }

        val responseBody = response.body?.string() ?: throw Exception("响应体为空")
        Log.d(TAG, "   上传响应: $responseBody")

        val json = JSONObject(responseBody)
        // This application-level code inside the JSON body is separate from the HTTP status;
        // anything other than 200 throws with the server's "msg", or a default message when that
        // is absent.
        val code = json.getInt("code")
        if (code != 200) {
            val reason = json.optString("msg", "上传失败")
            throw Exception(reason)
        }
        return@withContext json.getJSONObject("data").getString("code")
    }

    override suspend fun checkStatusOnce(
        taskCode: String,
        type: Int,
        scaleRadio: Int?
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        val params = mutableMapOf<String, Any>(
            "code" to taskCode,
            "type" to type
        )
        // Unlike the upload, scaleRadio is sent for every type whenever it is non-null.
        if (scaleRadio != null) {
            params["scaleRadio"] = scaleRadio
        }
        val encryptedParams = requestCipher.encryptParams(params)
        val payload = JSONObject().apply { put("params", encryptedParams) }
        val requestBody = payload.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .url("$BASE_URL/CheckStatus")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("检查状态失败: HTTP ${response.code}")
        }

        val responseBody = response.body?.string() ?: throw Exception("响应体为空")
        val json = JSONObject(responseBody)
        val code = json.getInt("code")
        // A non-200 application code returns ("error", "") rather than throwing, whereas HTTP
        // failures do throw.
        if (code != 200) {
            return@withContext "error" to ""
        }
        val data = json.getJSONObject("data")
        val status = data.getString("status")
        // Only the first download URL is returned; getString(0) throws a JSONException if the
        // array is empty. Any other status is passed through with an empty URL.
        if (status == "success") {
            val urls = data.getJSONArray("downloadUrls")
            return@withContext "success" to urls.getString(0)
        }
        return@withContext status to ""
    }

    // Wraps a request body and reports upload progress as a percentage (0..100).
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        private val totalBytes: Long,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()

        override fun contentLength() = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // The counter is local to each writeTo call, so a body written a second time starts
            // again from zero.
            var bytesWritten = 0L
            val countingSink = object : ForwardingSink(sink) {
                override fun write(source: okio.Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    // For example, 512000 of 1024000 bytes gives 50.0; coerceIn caps the value at
                    // 100 if more bytes pass than totalBytes predicted.
                    val progress = (bytesWritten * 100f / totalBytes).coerceIn(0f, 100f)
                    onProgress(progress)
                }
            }
            val bufferedCountingSink = countingSink.buffer()
            delegate.writeTo(bufferedCountingSink)
            // The flush pushes the final buffered bytes through countingSink before writeTo
            // returns, so the last write, including the final progress report, happens inside this
            // call.
            bufferedCountingSink.flush()
        }
    }
}
