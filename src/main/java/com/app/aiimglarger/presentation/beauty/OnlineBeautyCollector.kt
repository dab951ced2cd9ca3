/*
 * Turns each phase that the online photo service emits into updates on the view model's progress
 * value, stage label and state, so the UI sees one progress scale from 0 to 1. Upload fills 0–0.3,
 * server work holds at 0.5 and download fills 0.7–1. The history record is created when the
 * server-processing phase arrives, and its id is kept on the view model so that Completed, Failed
 * and Cancelled can update that same record. On completion the cloud result becomes the preview
 * and export images, with local beauty adjustments layered on top when cached face data and
 * parameters exist.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.util.Log

import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * 在线美颜收集器
 * 处理 PhotoAI 服务的各个处理阶段
 */
internal class OnlineBeautyCollector(
    private val viewModel: BeautyViewModel,
    private val imageToProcess: Bitmap
) : FlowCollector<PhotoAIService.ProcessingPhase> {
    
    override suspend fun emit(value: PhotoAIService.ProcessingPhase) {
        when (value) {
            is PhotoAIService.ProcessingPhase.Uploading -> {
                Log.d("BeautyViewModel", "📤 上传中: ${value.progress.toInt()}%")
                // Upload percent is scaled into the first 30% of the bar: for example, 50%
                // uploaded gives 50 / 100 * 0.3 = 0.15.
                viewModel._processingProgress.value = value.progress / 100f * 0.3f
                viewModel._processingStage.value = "uploading"
                viewModel._state.value = BeautyState.Processing(value.progress / 100f * 0.3f)
            }
            is PhotoAIService.ProcessingPhase.Processing -> {
                Log.i("BeautyViewModel", "⏳ 服务器处理中: taskCode=${value.taskCode}")
                viewModel._processingProgress.value = 0.5f
                viewModel._processingStage.value = "processing"
                viewModel._state.value = BeautyState.Processing(0.5f)
                
                // 写入历史记录
                val importedOriginal = viewModel._originalImage.value ?: imageToProcess
                // History errors are only logged, so a storage failure never stops the online run,
                // but currentHistoryId is then not set by this phase.
                try {
                    viewModel.currentHistoryId = viewModel.historyRepository.createRecord(
                        importedOriginal,
                        value.taskCode,
                        PhotoAIType.RETOUCH,
                        null,
                        importedOriginal.width,
                        importedOriginal.height
                    )
                } catch (e: Exception) {
                    Log.w("BeautyViewModel", "写入历史失败: ${e.message}")
                }
            }
            is PhotoAIService.ProcessingPhase.Downloading -> {
                Log.d("BeautyViewModel", "📥 下载中: ${value.progress.toInt()}%")
                // Download percent fills the last 30% from a 0.7 base: for example, 50% downloaded
                // gives 0.7 + 0.15 = 0.85, and 100% reaches 1.0.
                viewModel._processingProgress.value = 0.7f + value.progress / 100f * 0.3f
                viewModel._processingStage.value = "downloading"
                viewModel._state.value = BeautyState.Processing(0.7f + value.progress / 100f * 0.3f)
            }
            is PhotoAIService.ProcessingPhase.Completed -> {
                Log.i("BeautyViewModel", "✅ 在线处理完成")
                Log.i("BeautyViewModel", "   结果尺寸: ${value.bitmap.width}x${value.bitmap.height}")
                
                viewModel._processingProgress.value = 1f
                viewModel._processingStage.value = ""
                
                // 确保预览图尺寸与导入图一致
                val importedOriginal = viewModel._originalImage.value
                // The result is scaled only when its size differs from the imported original. For
                // example, a 2048x2048 result against a 1024x1024 original gives a 1024x1024
                // preview. If there is no original, the result is used as is.
                val previewBitmap = if (importedOriginal != null &&
                    (value.bitmap.width != importedOriginal.width || value.bitmap.height != importedOriginal.height)) {
                    Bitmap.createScaledBitmap(value.bitmap, importedOriginal.width, importedOriginal.height, true)
                } else value.bitmap
                
                viewModel._originalImage.value = previewBitmap
                // The unscaled cloud result is kept separately, so export keeps its full
                // resolution while the preview matches the imported size.
                viewModel.beautyOriginalExportImage = value.bitmap
                viewModel._modelType.value = ModelType.OFFLINE

                // 如果有缓存的人脸数据且有效果参数，在云端结果上叠加效果
                val faceData = viewModel.cachedFaceData
                val params = viewModel._parameters.value
                // Both face data and at least one adjustment are needed; otherwise the raw results
                // are published without re-running beauty.
                if (faceData != null && params.hasAnyAdjustment()) {
                    // Beauty is applied off the caller's dispatcher. The preview pass runs first
                    // because its output, together with the Completed phase, is handed to the
                    // export pass.
                    val finalPreview = withContext(
                        Dispatchers.Default,
                        ApplyBeautyToOnlinePreview(viewModel, previewBitmap, params, faceData)
                    )
                    viewModel._previewImage.value = finalPreview
                    val finalExport = withContext(
                        Dispatchers.Default,
                        ApplyBeautyToOnlineExport(finalPreview, viewModel, value, params, faceData)
                    )
                    viewModel._exportImage.value = finalExport
                    viewModel._state.value = BeautyState.Success(finalPreview)
                } else {
                    viewModel._previewImage.value = previewBitmap
                    viewModel._exportImage.value = value.bitmap
                    viewModel._state.value = BeautyState.Success(previewBitmap)
                }
                
                // Only updated when a record id is present; SUCCESS status and result caching
                // share one try, so a status failure skips caching.
                val historyId = viewModel.currentHistoryId
                if (historyId != null) {
                    try {
                        viewModel.historyRepository.updateStatus(historyId, ProcessingStatus.SUCCESS, value.resultUrl)
                        viewModel.historyRepository.cacheResultIfNeeded(historyId, value.resultUrl, value.imageData)
                    } catch (e: Exception) {
                        Log.w("BeautyViewModel", "更新历史失败: ${e.message}")
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Failed -> {
                Log.e("BeautyViewModel", "❌ 在线处理失败: ${value.error}")
                viewModel._processingStage.value = ""
                viewModel._state.value = BeautyState.Error(value.error)
                val historyId = viewModel.currentHistoryId
                if (historyId != null) {
                    try {
                        viewModel.historyRepository.updateStatus(historyId, ProcessingStatus.FAILED)
                    } catch (e: Exception) {
                        Log.w("BeautyViewModel", "更新历史失败: ${e.message}")
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Cancelled -> {
                Log.i("BeautyViewModel", "🛑 在线处理已取消")
                viewModel._processingStage.value = ""
                // Cancellation returns the screen to Idle rather than showing an error, and the
                // history record is marked CANCELLED.
                viewModel._state.value = BeautyState.Idle
                val historyId = viewModel.currentHistoryId
                if (historyId != null) {
                    try {
                        viewModel.historyRepository.updateStatus(historyId, ProcessingStatus.CANCELLED)
                    } catch (e: Exception) {
                        Log.w("BeautyViewModel", "更新历史失败: ${e.message}")
                    }
                }
            }
        }
    }
}
