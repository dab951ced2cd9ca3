/*
 * Writes the bitmap in finalBitmap as a quality-95 JPEG into a batch_results folder under the app
 * cache. It returns a file Uri, or null if any Exception occurs. The scope parameter is not read.
 * If the reference holds no bitmap, the !! throws and the catch returns null.
 */
package com.app.aiimglarger.presentation.batch

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.app.aiimglarger.data.model.BatchImageItem

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class SaveTempResultFile(
    private val viewModel: BatchUpscaleViewModel,
    private val item: BatchImageItem,
    private val finalBitmap: AtomicReference<Bitmap?>
) : suspend (CoroutineScope) -> Uri? {
    override suspend fun invoke(scope: CoroutineScope): Uri? {
        return try {
            val cacheDir = viewModel.context.cacheDir
            val batchDir = File(cacheDir, "batch_results")

            // Ensure directory exists
            if (!batchDir.exists()) {
                // The result of mkdirs is ignored. If the folder still can't be created, opening
                // the stream throws and null is returned.
                batchDir.mkdirs()
            }

            // Create output file
            val timestamp = System.currentTimeMillis()
            // For example, id 7 at time 123 gives batch_7_123.jpg. Two saves of the same item in
            // the same millisecond write to one file.
            val file = File(batchDir, "batch_${item.id}_${timestamp}.jpg")

            // Save bitmap
            FileOutputStream(file).use { stream ->
                finalBitmap.get()!!.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            }

            Uri.fromFile(file)
        } catch (e: Exception) {
            Log.e("BatchUpscaleViewModel", "Failed to save temp file", e)
            null
        }
    }
}
