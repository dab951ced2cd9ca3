/*
 * Runs one upscale through the processor: it checks the scale, loads the matching model if needed,
 * and then runs the native tiled or whole-image enlarge. A watchdog coroutine cancels the native
 * call if no tile progress arrives for GPU_TIMEOUT_MS. Native progress reaches the processor's
 * tileProgressCallback, which resets the watchdog clock and forwards to onProgress. Every outcome,
 * including thrown errors, comes back as a Result.
 */
package com.app.aiimglarger.services

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "NCNNImageProcessor"

/**
 * 对图片进行放大处理
 * @param scale 放大倍数 (1, 2, 4)
 * @param inputBitmap 输入图片
 * @param enableTileMode 是否启用分块模式（true=分块，适合大图）
 * @param tileSize tile大小
 * @param onProgress 进度回调 (done, total)
 */
internal class NCNNEnlargeBlock(
    private val scale: Int,
    private val processor: NCNNImageProcessor,
    private val inputBitmap: Bitmap,
    private val enableTileMode: Boolean,
    private val tileSize: Int,
    private val onProgress: ((Int, Int) -> Unit)?
) : suspend (CoroutineScope) -> Result<Bitmap> {

    /**
     * with(processor) makes isInitialized, initialize, watchdogJob, tileProgressCallback and the
     * native calls resolve on the processor.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Bitmap> = with(processor) {
        if (scale !in listOf(1, 2, 4)) {
            return Result.failure(IllegalArgumentException("scale只支持1, 2, 4"))
        }

        // A loaded model with the wrong scale forces a reload; for example, currentModelScale 2
        // with a scale of 4 calls initialize(4, true).
        if (!isInitialized || currentModelScale != scale) {
            Log.i(TAG, "🔄 需要加载${scale}x模型")
            val loaded = initialize(scale, true)
            if (!loaded) {
                return Result.failure(IllegalStateException("${scale}x模型加载失败"))
            }
        }

        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "🔄 开始NCNN图像处理")
            Log.i(TAG, "输入: ${inputBitmap.width}x${inputBitmap.height}")
            Log.i(TAG, "缩放: ${scale}x")
            Log.i(TAG, "分块模式: ${if (enableTileMode) "启用 (${tileSize}x${tileSize})" else "禁用"}")
            Log.i(TAG, "========================================")

            val startTime = System.currentTimeMillis()

            // Both the watchdog and the progress callback capture this variable. Starting it at
            // the current time opens the first timeout window just before the native call.
            var lastTileTime = System.currentTimeMillis()
            // The watchdog runs in watchdogScope so it keeps polling while the native call blocks
            // this coroutine. Its first check comes after one second.
            watchdogJob = watchdogScope.launch {
                delay(1000L)
                while (true) {
                    val since = System.currentTimeMillis() - lastTileTime
                    if (since > NCNNImageProcessor.GPU_TIMEOUT_MS) {  // 30秒无进度
                        Log.w(TAG, "⏱️ GPU 单 tile 超时 (30s 无进度)，强制取消")
                        try {
                            nativeCancel()
                        } catch (_: Exception) {
                        }
                        break
                    }
                    delay(1000L)
                }
            }

            // 设置回调给 native 用，同时刷新超时计时
            tileProgressCallback = { done, total ->
                lastTileTime = System.currentTimeMillis()  // 刷新
                onProgress?.invoke(done, total)
            }

            // 执行处理
            val outputBitmap = try {
                if (enableTileMode) {
                    nativeEnlargeWithTiles(
                        inputBitmap,
                        scale,
                        tileSize
                    )
                } else {
                    nativeEnlarge(inputBitmap, scale)
                }
            } finally {
                // 无论成功失败都清理回调和看门狗
                tileProgressCallback = null
                // Once the native call returns, nothing refreshes lastTileTime, so a watchdog left
                // running would call nativeCancel after the timeout.
                watchdogJob?.cancel()
                watchdogJob = null
            }

            val elapsedTime = System.currentTimeMillis() - startTime

            if (outputBitmap != null) {
                Log.i(TAG, "========================================")
                Log.i(TAG, "✅ NCNN处理完成")
                Log.i(TAG, "输出: ${outputBitmap.width}x${outputBitmap.height}")
                Log.i(TAG, "总耗时: ${elapsedTime / 1000.0} 秒")
                // This assumes 4 bytes per pixel and floors the result with integer division, so
                // 2048x2048 gives 16777216 / 1048576 = 16MB.
                Log.i(TAG, "输出内存占用: ${outputBitmap.width * outputBitmap.height * 4 / (1024 * 1024)}MB")
                Log.i(TAG, "========================================")
                Result.success(outputBitmap)
            } else {
                Log.e(TAG, "❌ NCNN处理失败: 返回null")
                Result.failure(RuntimeException("NCNN处理失败"))
            }

        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 内存不足: ${e.message}")
            Log.e(TAG, "建议: 降低图片分辨率或使用较小的scale")
            System.gc()
            Result.failure(RuntimeException("Out of memory, please try a smaller image", e))

        } catch (e: Throwable) {
            Log.e(TAG, "❌ NCNN处理异常: ${e.javaClass.simpleName} - ${e.message}", e)
            Result.failure(RuntimeException("NCNN processing error: ${e.javaClass.simpleName}", e))
        }
    }
}
