package com.app.aiimglarger.presentation.enlarge

import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the full pixel size of the image behind the URI with a bounds-only decode, so no pixels
 * are allocated.
 */
internal class OriginalSizeReader(
    private val viewModel: EnlargeViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Pair<Int, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Int, Int> {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        }
        // When the stream is null or decoding fails, the pair is not a real size, so callers
        // should check for values below 1.
        return opts.outWidth to opts.outHeight
    }
}
