/*
 * Loads picked images into bitmaps of bounded size and saves results to the gallery. A Uri's bytes
 * are first copied to a file in the cache's uri_temp folder. That file's bounds choose a
 * power-of-two sample size, and the decoded bitmap is turned by its EXIF orientation and passed
 * through scaleToMax, which createPreviewAndExportBitmaps also uses. Only clearCache deletes those
 * copies. Saving writes a PNG row that stays pending until written and is removed if the write
 * fails.
 */
package com.app.aiimglarger.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loading picked images (copied to a temp file, decoded with sampling, EXIF rotation applied),
 * preview/export copies, and saving results to the gallery.
 */
class ImageUtilsHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ImageUtilsHelper"
        /**
         * load writes its copies here and clearCache deletes the whole folder.
         */
        private const val TEMP_DIR = "uri_temp"
        const val DEFAULT_MAX_SIZE = 4096
    }

    /**
     * Uses the passed context, not the injected one, and caps the longest side at
     * DEFAULT_MAX_SIZE.
     */
    fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = load(context, uri, DEFAULT_MAX_SIZE)

    fun loadBitmapFromUri(uri: Uri, maxSize: Int): Bitmap? = load(context, uri, maxSize)

    /**
     * Scales the bitmap once so its longest side is at most maxSize; the preview and the export
     * image are two separate mutable copies of that one scaled image.
     */
    fun createPreviewAndExportBitmaps(bitmap: Bitmap, maxSize: Int): Pair<Bitmap, Bitmap> {
        val scaled = scaleToMax(bitmap, maxSize)
        // scaleToMax hands back the caller's own bitmap when no change was needed, so a copy keeps
        // the preview from sharing it. Any other result is already a new bitmap.
        val preview = if (scaled === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, true) else scaled
        return preview to preview.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Saves a PNG into Pictures/AIEnlarger through MediaStore; returns its Uri, or null on failure.
     */
    suspend fun saveBitmapToGallery(bitmap: Bitmap, prefix: String): Uri? = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$prefix${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AIEnlarger")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A failed insert returns null before any row exists, so there is nothing to delete.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext null
        try {
            // A missing stream and a compress that returns false both give written = false, which
            // is handled like a thrown error.
            val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
            if (!written) throw IllegalStateException("no output stream for $uri")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            uri
        } catch (e: Exception) {
            Log.e(TAG, "保存失败", e)
            resolver.delete(uri, null, null)
            null
        }
    }

    /** Deletes the temp files left by loading from Uris. */
    fun clearCache(context: Context) {
        File(context.cacheDir, TEMP_DIR).deleteRecursively()
    }

    private fun load(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        return try {
            val dir = File(context.cacheDir, TEMP_DIR).apply { mkdirs() }
            // The time and the Uri's hash keep the names of quick successive loads apart.
            val file = File(dir, "img_${System.currentTimeMillis()}_${uri.hashCode()}")
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // An undecodable file leaves the bounds at zero or below, so null comes back here
            // before any pixel decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample while half the longest side still reaches maxSize, so the decoded
            // side stays at or above maxSize and the final scale only shrinks. Example with
            // maxSize 2048 and a 10000x5000 image: sample 4 decodes about 2500x1250, and
            // scaleToMax brings that to 2048x1024.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
            val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inMutable = true
            }) ?: return null
            // Only the three plain rotations are handled. Every other value, mirrored ones
            // included, is drawn as stored.
            val rotation = when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Rotating before scaling makes the maxSize check apply to the turned width and
            // height.
            val rotated = if (rotation == 0f) decoded else
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation) }, true)
            scaleToMax(rotated, maxSize)
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $uri", e)
            null
        }
    }

    /** A mutable ARGB_8888 bitmap whose longest side is at most maxSize. */
    private fun scaleToMax(bitmap: Bitmap, maxSize: Int): Bitmap {
        if (bitmap.width <= maxSize && bitmap.height <= maxSize) {
            return if (bitmap.isMutable && bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        // Example with maxSize 4096 and a 6000x4000 image: scale 0.6827 gives 4096x2731. coerceIn
        // stops a thin side from rounding to 0, so 10000x1 becomes 4096x1.
        val w = (bitmap.width * scale).roundToInt().coerceIn(1, maxSize)
        val h = (bitmap.height * scale).roundToInt().coerceIn(1, maxSize)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }
}
