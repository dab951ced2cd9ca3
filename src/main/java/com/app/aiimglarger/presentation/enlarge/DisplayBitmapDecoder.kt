package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Decodes the bitmap shown on screen, sampled down by sampleSize (1 keeps the full size); a failed
 * decode throws, and the caller reports the load as failed.
 */
internal class DisplayBitmapDecoder(
    private val viewModel: EnlargeViewModel,
    private val uri: Uri,
    private val sampleSize: Int
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        } ?: throw IllegalStateException("无法解码图片: $uri")
    }
}
