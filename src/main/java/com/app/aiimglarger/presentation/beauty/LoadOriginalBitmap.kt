/*
 * Loads the bitmap at the given Uri through the view model's image utilities, passing 2048. The
 * result is nullable, so callers must handle a failed load.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.CoroutineScope

/**
 * 加载原图
 */
internal class LoadOriginalBitmap(
    private val viewModel: BeautyViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return viewModel.imageUtils.loadBitmapFromUri(uri, 2048)
    }
}
