package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.utils.ImageResizer
import kotlinx.coroutines.CoroutineScope

/**
 * Shrinks the input when the enlarged output would pass the offline size limit; within the limit
 * the same bitmap is returned, which the caller tells apart by identity.
 */
internal class OfflineInputResizer(
    private val sourceBitmap: Bitmap,
    private val options: EnlargerOptions
) : suspend (CoroutineScope) -> Bitmap {
    /**
     * Only the multiplier is read from options. The result may be sourceBitmap itself, so callers
     * must not recycle it unconditionally.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap =
        ImageResizer.resizeForProcessing(sourceBitmap, options.scaleMultiple.multiplier)
}
