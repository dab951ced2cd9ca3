/*
 * Encodes the bitmap held in the shared reference into a timestamped file in the app cache
 * directory, then recycles that bitmap and returns a file Uri. The bitmap must be set before
 * invoke, and its extension and compress format both come from outputMimeType via the view model.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class NcnnOutputWriter(
    private val model: EnlargeViewModel,
    private val outputMimeType: String,
    private val processedBitmap: AtomicReference<Bitmap?>
) : suspend (CoroutineScope) -> Uri {
    override suspend fun invoke(scope: CoroutineScope): Uri {
        val file = File(
            model.context.cacheDir,
            "ncnn_output_${System.currentTimeMillis()}.${model.extensionForMimeType(outputMimeType)}"
        )
        FileOutputStream(file).use { out ->
            processedBitmap.get()!!.compress(model.compressFormatForMimeType(outputMimeType), 95, out)
        }
        // Recycling happens only after use has closed the stream, so the file is complete; the
        // bitmap held in the reference cannot be drawn or encoded again afterwards.
        processedBitmap.get()!!.recycle()
        return Uri.fromFile(file)
    }
}
