package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Recycles the resized input that offline processing made for itself once the result is out; the
 * caller only passes a bitmap that is not its own image.
 */
internal class ResizedInputRecyclerOnSuccess(
    private val processedImage: AtomicReference<Bitmap?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs after the Success state has read this bitmap's size. An already recycled bitmap is
        // skipped.
        processedImage.get()?.let { if (!it.isRecycled) it.recycle() }
    }
}
