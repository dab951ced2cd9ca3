/*
 * Logs memory status through the view model's monitor, and when the monitor reports a warning,
 * clears the adjustment processor's cache and requests garbage collection.
 */
package com.app.aiimglarger.presentation.adjust

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * 检查内存压力并清理缓存
 */
internal class MemoryPressureCheck(
    private val viewModel: ImageAdjustViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.memoryMonitor.logMemoryStatus()

        if (viewModel.memoryMonitor.isMemoryWarning()) {
            Log.w("ImageAdjustViewModel", "\u26a0\ufe0f 内存使用过高，清理缓存")
            viewModel.adjustProcessor.clearCache()
            System.gc()
        }
    }
}
