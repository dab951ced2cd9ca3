/*
 * Offline preview step that runs local beauty effects on the original bitmap with the parameters
 * current in the view model when invoked, with no fallback on failure.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap

import com.app.aiimglarger.data.model.FaceData

import kotlinx.coroutines.CoroutineScope

/**
 * 离线模式：对原图应用当前美颜参数
 */
internal class ApplyOfflineBeautyToPreview(
    private val viewModel: BeautyViewModel,
    private val original: Bitmap,
    private val faceData: FaceData?,
) : suspend (CoroutineScope) -> Bitmap {

    override suspend fun invoke(scope: CoroutineScope): Bitmap =
        viewModel.beautyProcessor.applyBeautyEffects(
            inputBitmap = original,
            parameters = viewModel._parameters.value,
            faceData = faceData,
        )
}
