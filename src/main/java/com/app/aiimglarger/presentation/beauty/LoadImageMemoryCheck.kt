/*
 * Logs memory status, and when the monitor reports a warning, clears the beauty processor's cache
 * and asks the runtime for garbage collection, which it may ignore.
 */
package com.app.aiimglarger.presentation.beauty

import android.util.Log

import kotlinx.coroutines.CoroutineScope

/**
 * 内存检查
 */
internal class LoadImageMemoryCheck(private val viewModel: BeautyViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.memoryMonitor.logMemoryStatus()
        if (viewModel.memoryMonitor.isMemoryWarning()) {
            Log.w("BeautyViewModel", "⚠️ 内存使用过高，清理缓存")
            viewModel.beautyProcessor.clearCache()
            System.gc()
        }
    }
}
