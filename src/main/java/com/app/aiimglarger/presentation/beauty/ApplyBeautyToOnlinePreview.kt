/*
 * Runs local beauty effects on the preview bitmap from the Magic step, using parameters fixed at
 * construction rather than the view model's current ones.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap

import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData

import kotlinx.coroutines.CoroutineScope

/**
 * Magic 处理后对预览图应用本地美颜
 */
internal class ApplyBeautyToOnlinePreview(
    private val viewModel: BeautyViewModel,
    private val magicPreviewBitmap: Bitmap,
    private val params: BeautyParameters,
    private val faceData: FaceData?,
) : suspend (CoroutineScope) -> Bitmap {

    /**
     * There is no fallback here, so a failure from the processor reaches the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap =
        viewModel.beautyProcessor.applyBeautyEffects(
            inputBitmap = magicPreviewBitmap,
            parameters = params,
            faceData = faceData,
        )
}
