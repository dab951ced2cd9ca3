/*
 * Polls PhotoAI for one task's status, passing type and the optional scaleRadio, until success, a
 * terminal failure or MAX_CHECK_TIMEOUT elapses. Each round returns the result on success and
 * throws on failed, removed or error. Otherwise it sleeps CHECK_INTERVAL and polls again,
 * including on unrecognised statuses.
 */
package com.app.aiimglarger.data.network

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 轮询任务状态直到完成或超时
 */
internal class PhotoAIStatusPoller(
    private val taskCode: String,
    private val service: PhotoAIService,
    private val type: Int,
    private val scaleRadio: Int?
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        Log.i("PhotoAIService", "⏳ 开始轮询 - taskCode: $taskCode")

        val startTime = System.currentTimeMillis()
        var elapsedTime = System.currentTimeMillis() - startTime

        while (elapsedTime <= PhotoAIService.MAX_CHECK_TIMEOUT) {
            val (status, result) = service.checkStatusOnce(taskCode, type, scaleRadio)

            when (status) {
                "success" -> {
                    Log.i("PhotoAIService", "✅ 处理完成")
                    return result
                }
                "failed", "removed" -> {
                    throw Exception("服务器处理失败: $status")
                }
                "error" -> {
                    throw Exception("服务器返回错误")
                }
                "processing", "waiting" -> {
                    // elapsedTime is taken before this round's check, so the first round logs 0s.
                    Log.d("PhotoAIService", "   服务器处理中 [$status]... (${elapsedTime / 1000}s)")
                    // 继续轮询
                }
                else -> {
                    Log.w("PhotoAIService", "   未知状态: $status，继续等待")
                    // 继续轮询
                }
            }

            delay(PhotoAIService.CHECK_INTERVAL)
            // Updating after the delay means the loop test counts the wait, so the last check can
            // start just under the limit.
            elapsedTime = System.currentTimeMillis() - startTime
        }

        throw Exception("处理超时（5分钟）")
    }
}
