package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.app.aiimglarger.data.model.ProcessingResult
import kotlinx.coroutines.CoroutineScope

/**
 * Decodes the preview of the offline result from its output file. Outputs above 2048 px are
 * sampled down, as the original's display bitmap is; the real size stays in result.outputSize.
 */
internal class OfflinePreviewDecoder(
    private val viewModel: EnlargeViewModel,
    private val result: ProcessingResult.Success
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        val maxDim = maxOf(result.outputSize.width, result.outputSize.height)
        val opts = BitmapFactory.Options().apply {
            // The sample is the truncated ratio: 5000 px gives 5000 / 2048 = 2.44, so 2 and a 2500
            // px preview. BitmapFactory rounds other values down to a power of two.
            inSampleSize = if (maxDim > 2048) (maxDim.toFloat() / 2048).toInt().coerceAtLeast(1) else 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return viewModel.context.contentResolver.openInputStream(result.outputUri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        }
    }
}
