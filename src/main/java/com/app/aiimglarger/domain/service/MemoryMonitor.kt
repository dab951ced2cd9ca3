/*
 * Reports Java heap use and system-wide memory figures in megabytes, and turns them into yes/no
 * checks before large image work. isMemoryWarning compares heap use with a capped threshold, and
 * isResolutionSafe checks only the longest side. checkResolutionMemorySafety sets a per-pixel
 * estimate against the device's available memory and returns the figures in a MemorySafetyCheck.
 * The methods keep no state beyond the ActivityManager and may be called in any order.
 */
package com.app.aiimglarger.domain.service

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 内存监控器
 * 实时监控内存使用情况，防止OOM
 */
@Singleton
class MemoryMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "MemoryMonitor"
        /**
         * Compared against Java heap use only, not native or total process memory; where 80% of
         * the heap limit is lower, that counts instead.
         */
        private const val MEMORY_WARNING_THRESHOLD = 1500 // MB

        // 安全尺寸阈值
        const val SAFE_DIMENSION_LIMIT = 25000
    }

    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * 获取当前应用内存使用量 (MB)
     */
    fun getCurrentMemoryUsageMB(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // 获取应用进程的内存使用
        val runtime = Runtime.getRuntime()
        // Java heap bytes in use by this process's runtime; native allocations are not counted.
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()

        return usedMemory / 1024 / 1024
    }

    /**
     * 获取可用内存 (MB)
     */
    fun getAvailableMemoryMB(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // System-wide available memory, not what this app may still allocate within its heap
        // limit.
        return memoryInfo.availMem / 1024 / 1024
    }

    /**
     * 获取总内存 (MB)
     */
    fun getTotalMemoryMB(): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        return memoryInfo.totalMem / 1024 / 1024
    }

    /**
     * 检查是否内存不足
     */
    fun isMemoryWarning(): Boolean {
        val currentUsage = getCurrentMemoryUsageMB()
        val heapLimitMB = Runtime.getRuntime().maxMemory() / 1024 / 1024
        // E.g. a 512 MB heap limit gives min(1500, 409) = 409 MB, while a 4096 MB limit leaves
        // 1500.
        val threshold = minOf(MEMORY_WARNING_THRESHOLD.toLong(), heapLimitMB * 8 / 10)
        val isWarning = currentUsage > threshold

        if (isWarning) {
            Log.w(TAG, "⚠️ 内存警告: ${currentUsage}MB (阈值: ${threshold}MB)")
        }

        return isWarning
    }

    /**
     * 检查分辨率是否在安全范围内
     */
    fun isResolutionSafe(width: Int, height: Int): Boolean {
        val maxDimension = maxOf(width, height)
        // Inclusive, so a 25000-pixel side passes; the shorter side is not checked.
        val safe = maxDimension <= SAFE_DIMENSION_LIMIT

        if (!safe) {
            Log.w(TAG, "⚠️ 分辨率超限: ${width}x${height} (最大边: $maxDimension, 限制: $SAFE_DIMENSION_LIMIT)")
        }

        return safe
    }

    /**
     * 估算处理指定分辨率所需的内存 (MB)
     *
     * 内存计算公式：
     * 内存 ≈ 宽度 × 高度 × 16字节 / 1024²
     */
    fun estimateMemoryRequired(width: Int, height: Int): Long {
        // Long arithmetic, because 25000 × 25000 × 16 bytes would overflow Int. E.g. 4000 × 3000
        // gives 192,000,000 bytes, which integer division truncates to 183 MB.
        val pixels = width.toLong() * height.toLong()
        val bytesPerPixel = 16L
        val totalBytes = pixels * bytesPerPixel
        return totalBytes / 1024 / 1024 // 转换为 MB
    }

    /**
     * 检查分辨率是否安全（基于内存可用性检查）
     */
    fun checkResolutionMemorySafety(width: Int, height: Int): MemorySafetyCheck {
        val requiredMB = estimateMemoryRequired(width, height)
        val availableMB = getAvailableMemoryMB()

        // 80% 可用内存判定，预留 20% 缓冲
        val isSafe = requiredMB < availableMB * 0.8

        return MemorySafetyCheck(
            isSafe = isSafe,
            estimatedMemoryMB = requiredMB,
            availableMemoryMB = availableMB
        )
    }

    /**
     * 记录当前内存状态（调试用）
     */
    fun logMemoryStatus() {
        val current = getCurrentMemoryUsageMB()
        val available = getAvailableMemoryMB()
        val total = getTotalMemoryMB()

        Log.d(TAG, "💾 内存状态 - 已用: ${current}MB, 可用: ${available}MB, 总计: ${total}MB")
    }
}
