/*
 * Recycles the given bitmap, so after this step runs, that bitmap must not be drawn or copied
 * again.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

/**
 * 回收原图
 */
internal class RecycleOriginalBitmap(private val originalBitmap: Bitmap) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        originalBitmap.recycle()
    }
}
