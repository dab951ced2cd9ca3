/*
 * Polls a caller-owned last-tile timestamp once per second and calls processor.nativeCancel once
 * more than NCNNImageProcessor.GPU_TIMEOUT_MS passes without a refresh. A null timestamp counts as
 * 0, so the elapsed time becomes the full epoch offset and trips the timeout on the first check.
 */
package com.app.aiimglarger.services

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "NCNNImageProcessor"

// 批量方法的看门狗：30秒无 tile 进度时强制取消
internal class BatchTileWatchdog(
    private val lastBatchTileTime: AtomicReference<Long?>,
    private val processor: NCNNImageProcessor
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(1000L)
        while (true) {
            val since = System.currentTimeMillis() - (lastBatchTileTime.get() ?: 0L)
            if (since > NCNNImageProcessor.GPU_TIMEOUT_MS) {
                Log.w(TAG, "⏱️ 批量GPU单tile超时，强制取消")
                try {
                    processor.nativeCancel()
                } catch (_: Exception) {
                }
                // The loop stops only here or when delay throws on cancellation, so the launching
                // code must cancel the job.
                break
            }
            delay(1000L)
        }
    }
}
