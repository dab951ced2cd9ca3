/*
 * Builds the export bitmap after online processing by running local beauty effects on the bitmap
 * carried by the Completed phase, using the parameters and optional face data fixed at
 * construction. Any thrown failure is logged and the preview bitmap passed in as finalPreview is
 * returned instead.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.util.Log

import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData
import com.app.aiimglarger.data.network.PhotoAIService

import kotlinx.coroutines.CoroutineScope

/**
 * 在线处理完成后：对 AI 输出图应用本地美颜作为导出图，失败时降级用预览图。
 */
internal class ApplyBeautyToOnlineExport(
    private val finalPreview: Bitmap,
    private val viewModel: BeautyViewModel,
    private val phase: PhotoAIService.ProcessingPhase,
    private val params: BeautyParameters,
    private val faceData: FaceData?,
) : suspend (CoroutineScope) -> Bitmap {

    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        return runCatching {
            // A phase that is not Completed fails the cast inside runCatching, so it also ends in
            // the preview fallback.
            viewModel.beautyProcessor.applyBeautyEffects(
                inputBitmap = (phase as PhotoAIService.ProcessingPhase.Completed).bitmap,
                parameters = params,
                faceData = faceData,
            )
        }.getOrElse { e ->
            Log.w("BeautyViewModel", "⚠️ Magic后导出图美颜失败，降级用预览图: ${e.message}")
            finalPreview
        }
    }
}
