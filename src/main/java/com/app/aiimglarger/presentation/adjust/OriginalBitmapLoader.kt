/*
 * Loads the source bitmap for a Uri through the view model's imageUtils, bounded by
 * ImageUtilsHelper.DEFAULT_MAX_SIZE.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import android.net.Uri
import com.app.aiimglarger.util.ImageUtilsHelper
import kotlinx.coroutines.CoroutineScope

/**
 * 原始 Bitmap 加载器（职责：根据 URI 加载 Bitmap）
 * SRP：只做 IO，不做任何图片变换
 */
internal class OriginalBitmapLoader(
    private val model: ImageAdjustViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Bitmap? {

    /**
     * The result is nullable, so callers must check for null.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = model.imageUtils.loadBitmapFromUri(uri, ImageUtilsHelper.DEFAULT_MAX_SIZE)
}
