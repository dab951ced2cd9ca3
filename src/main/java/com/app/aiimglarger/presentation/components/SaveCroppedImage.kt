/*
 * Writes a cropped bitmap to a timestamped JPEG in the app cache and returns a FileProvider
 * content URI through a callback. The class is itself a suspend function taking a CoroutineScope,
 * so it can be passed wherever such a block is expected.
 */
package com.app.aiimglarger.presentation.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the cropped [bitmap] to cache, clears the cropping flag and invokes [onCropped] with a content:// URI. */
internal class SaveCroppedImage(
    private val onCropped: (Uri) -> Unit,
    private val context: Context,
    private val bitmap: Bitmap,
    private val isCropping: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // File work runs on the IO dispatcher, while the flag update and callback run after
        // withContext returns.
        val savedUri = withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            // The authority comes from the package name and must match a declared provider, or
            // getUriForFile throws.
            FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file
            )
        }
        // If writing throws, this line is never reached: the flag stays true and onCropped is not
        // called.
        isCropping.value = false
        onCropped(savedUri)
    }
}
