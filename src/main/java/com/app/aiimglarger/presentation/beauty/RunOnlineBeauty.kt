/*
 * Runs one online beauty job as a suspend lambda. It first checks that the image's resolution fits
 * in memory, then sets a zero-progress state. It then collects the service's phase flow with
 * OnlineBeautyCollector, which carries every later state change.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import android.util.Log

import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BeautyState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class RunOnlineBeauty(
    private val imageToProcess: Bitmap,
    private val viewModel: BeautyViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Log.i("BeautyViewModel", "========================================")
            Log.i("BeautyViewModel", "🌐 在线美颜处理")
            Log.i("BeautyViewModel", "========================================")
            Log.i("BeautyViewModel", "📸 使用导出图: ${imageToProcess.width}x${imageToProcess.height}")
            // 内存安全检查
            val memorySafety = viewModel.memoryMonitor.checkResolutionMemorySafety(
                imageToProcess.width,
                imageToProcess.height
            )
            // Stops before any upload when the estimate exceeds available memory, leaving an
            // out-of-memory message as the state.
            if (!memorySafety.isSafe) {
                Log.w("BeautyViewModel", "⚠️ 内存不足，需要 ${memorySafety.estimatedMemoryMB}MB，可用 ${memorySafety.availableMemoryMB}MB")
                viewModel._state.value = BeautyState.Error(viewModel.context.getString(R.string.error_oom_close_apps))
                return
            }
            // 在线模式：显示上传进度
            viewModel._state.value = BeautyState.Processing(0f)
            
            // 调用在线服务
            viewModel.photoAIService.processImage(imageToProcess, 3, BeautyViewModel.username, null)
                .collect(OnlineBeautyCollector(viewModel, imageToProcess))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being
            // reported as a processing error. Any other throwable clears the stage label and shows
            // a generic failure.
            if (e is CancellationException) throw e
            Log.e("BeautyViewModel", "在线处理异常", e)
            viewModel._processingStage.value = ""
            viewModel._state.value = BeautyState.Error(viewModel.context.getString(R.string.error_online_processing_failed))
        }
    }
}
