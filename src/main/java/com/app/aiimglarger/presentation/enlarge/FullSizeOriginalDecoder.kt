package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Decodes the full-size original for the cache; null when the stream or the decode fails, and an
 * OutOfMemoryError reaches the caller, which then skips the cache.
 */
internal class FullSizeOriginalDecoder(
    private val viewModel: EnlargeViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        return viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        }
    }
}
