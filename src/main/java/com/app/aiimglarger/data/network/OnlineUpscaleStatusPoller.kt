/*
 * Polls the upscale service for a task's status at a fixed interval until the task finishes or
 * time runs out. Each round calls checkStatusOnce and returns the result string on success. It
 * throws on failed, removed, nsfw or error, and otherwise sleeps CHECK_INTERVAL before retrying.
 */
package com.app.aiimglarger.data.network

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 轮询状态直到完成或超时
 */
internal class OnlineUpscaleStatusPoller(
    private val taskCode: String,
    private val service: OnlineUpscaleService,
    private val scaleRadio: Int
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        Log.i("OnlineUpscaleService", "⏳ 开始轮询 - taskCode: $taskCode")

        val startTime = System.currentTimeMillis()

        while (System.currentTimeMillis() - startTime <= OnlineUpscaleService.MAX_CHECK_TIMEOUT) {
            val (status, result) = service.checkStatusOnce(taskCode, scaleRadio)

            // Statuses not listed here match no branch, so the loop simply polls again.
            when (status) {
                "success" -> return result
                "failed", "removed" -> throw Exception("服务器处理失败: $status")
                "nsfw" -> throw Exception("内容不符合要求")
                "error" -> throw Exception("服务器返回错误")
                "waiting", "processing" -> { /* 继续轮询 */ }
            }

            delay(OnlineUpscaleService.CHECK_INTERVAL)
        }

        throw Exception("处理超时（5分钟）")
    }
}
