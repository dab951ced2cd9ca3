package com.app.aiimglarger.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves images to the gallery (MediaStore, under Pictures) and makes shareable Uris through the
 * app's FileProvider.
 */
class ImageSaveHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ImageSaveHelper"
        /**
         * The same subfolder under Pictures is used on every Android version.
         */
        private const val ALBUM = "AIImageEnlarger"
    }

    /**
     * Copies the bytes behind sourceUri into a new gallery image as they are, so a full-size result
     * is never decoded into memory.
     */
    suspend fun saveUriToGallery(
        sourceUri: Uri,
        displayName: String,
        mimeType: String = "image/jpeg"
    ): Result<Uri> = saveToGallery(displayName, mimeType) { out ->
        context.contentResolver.openInputStream(sourceUri)?.use { it.copyTo(out) }
            ?: throw FileNotFoundException("无法读取: $sourceUri")
    }

    /** Compresses the bitmap into a new gallery image in the format of mimeType. */
    suspend fun saveBitmapToGallery(
        bitmap: Bitmap,
        displayName: String,
        mimeType: String = "image/jpeg"
    ): Result<Uri> = saveToGallery(displayName, mimeType) { out ->
        bitmap.compress(compressFormat(mimeType), 95, out)
    }

    /**
     * Writes the bitmap to the cache and returns its FileProvider Uri for a share intent; null when
     * writing fails.
     */
    fun createShareableUri(bitmap: Bitmap, mimeType: String = "image/jpeg"): Uri? {
        return try {
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            // Any mimeType other than image/png gets a .jpg name and JPEG data, which matches
            // compressFormat.
            val extension = if (mimeType == "image/png") "png" else "jpg"
            val file = File(dir, "share_${System.currentTimeMillis()}.$extension")
            // Quality 95 affects JPEG only, because PNG output is lossless and ignores it.
            file.outputStream().use { bitmap.compress(compressFormat(mimeType), 95, it) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Log.e(TAG, "创建分享文件失败: ${e.message}")
            null
        }
    }

    private fun compressFormat(mimeType: String): Bitmap.CompressFormat =
        if (mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

    /**
     * Inserts the gallery row, writes it and publishes it. From Android 10 the row stays pending
     * (IS_PENDING) until written; before that the file is placed in the public Pictures folder.
     * A failed write removes the row again.
     */
    private suspend fun saveToGallery(
        displayName: String,
        mimeType: String,
        write: (OutputStream) -> Unit
    ): Result<Uri> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // This is set only once the row exists, so the catch deletes a row only when one was
        // actually inserted.
        var itemUri: Uri? = null
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$ALBUM")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
                    dir.mkdirs()
                    @Suppress("DEPRECATION")
                    put(MediaStore.Images.Media.DATA, File(dir, displayName).absolutePath)
                }
            }
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore 插入失败")
            itemUri = uri
            // A null stream and a throwing write both reach the catch, and the catch removes the
            // unfinished row.
            resolver.openOutputStream(uri)?.use(write) ?: throw IOException("无法写入: $uri")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING is what makes the image visible to other apps. Before
                // Android 10 there is no pending flag to clear.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            Log.d(TAG, "已保存到相册: $uri")
            Result.success(uri)
        } catch (e: Exception) {
            Log.e(TAG, "保存到相册失败: ${e.message}")
            // runCatching stops a failed delete from replacing the original error in the Result.
            itemUri?.let { runCatching { resolver.delete(it, null, null) } }
            Result.failure(e)
        }
    }
}
