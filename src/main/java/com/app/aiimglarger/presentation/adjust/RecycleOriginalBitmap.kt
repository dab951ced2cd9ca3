/*
 * Recycles the given bitmap when invoked, so the bitmap must not be drawn or read afterwards.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class RecycleOriginalBitmap(
    private val originalBitmap: Bitmap
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        originalBitmap.recycle()
    }
}
