/*
 * Runs a one-time startup sequence on a background coroutine: it waits for the billing connection,
 * reconciles the local Pro status with what billing reports, then logs the current credits. The
 * steps run in that order inside one launched coroutine. The later two steps catch their own
 * exceptions, so a failure there is logged without stopping the run. initialize() is guarded by a
 * flag that only reset() clears.
 */
package com.app.aiimglarger.data.billing

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用初始化器
 * 负责在应用启动时执行必要的初始化操作
 *
 * 核心功能：
 * 1. 等待Billing服务连接
 * 2. 调用syncPurchaseStatus()恢复Google Play购买状态
 * 3. 检查当前credits
 */
@Singleton
class AppInitializer @Inject constructor(
    private val billingManager: BillingManager,
    private val purchaseManager: PurchaseManager,
    private val creditsManager: CreditsManager
) {
    companion object {
        private const val TAG = "AppInitializer"
        private const val SYNC_DELAY_MS = 2000L
    }

    private var hasInitialized = false
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope, so a later
     * initialize() after reset() can still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 初始化应用，只执行一次
     */
    fun initialize() {

        if (hasInitialized) {
            android.util.Log.d(TAG, "⚠️ 已经初始化过，跳过")
            return
        }
        // The flag is set before launching, so a second call made while the first run is still in
        // progress also returns early.
        hasInitialized = true

        android.util.Log.d(TAG, "🚀 开始初始化应用...")
        scope.launch {
            try {
                // 1. 等待Billing服务连接
                waitForBillingConnection()

                // 2. 同步购买状态
                syncPurchaseStatus()

                // 3. 检查credits初始化
                checkCreditsInitialization()

                android.util.Log.d(TAG, "✅ 应用初始化完成")

            } catch (e: Exception) {
                android.util.Log.e(TAG, "❌ 应用初始化失败: ${e.message}", e)
            }
        }
    }

    /**
     * 等待Billing服务连接
     */
    private suspend fun waitForBillingConnection() {
        var attempts = 0
        val maxAttempts = 10

        // Polls at most 10 times at 500 ms each, about 5 seconds in total. On timeout it only logs
        // and returns, so the sync step still runs.
        while (attempts < maxAttempts) {
            val connectionState = billingManager.connectionState.value
            if (connectionState == BillingConnectionState.CONNECTED) {
                android.util.Log.d(TAG, "✅ Billing服务已连接")
                return
            }
            delay(500)
            attempts++
        }

        android.util.Log.w(TAG, "⚠️ Billing服务连接超时")
    }

    /**
     * 同步购买状态
     * 验证本地Pro状态与Google Play的一致性
     * Billing未连接时跳过同步，保留本地状态
     */
    private suspend fun syncPurchaseStatus() {
        try {
            android.util.Log.d(TAG, "🔄 正在同步购买状态...")

            // 检查Billing连接状态
            val connectionState = billingManager.connectionState.value
            // The state is read again here, so after a timeout the sync is skipped and the local
            // Pro status is left as it is.
            if (connectionState != BillingConnectionState.CONNECTED) {
                android.util.Log.w(TAG, "⚠️ Billing未连接，跳过购买状态同步，完整保留本地状态")
                return
            }

            val hasActualPurchase = billingManager.hasActivePurchase()
            val localProStatus = purchaseManager.hasActualPurchase()

            // Every case where either side reports a purchase delegates to
            // purchaseManager.syncPurchaseStatus(). For example, billing true with local false
            // takes the restore branch. Only when both are false is nothing called.
            when {
                // Billing返回无购买且本地是Pro → 二次验证
                !hasActualPurchase && localProStatus -> {
                    android.util.Log.w(TAG, "⚠️ 本地Pro状态与Google Play不符，通过syncPurchaseStatus二次验证...")
                    purchaseManager.syncPurchaseStatus()
                }
                // Billing返回有购买记录 → 恢复购买
                hasActualPurchase && !localProStatus -> {
                    android.util.Log.d(TAG, "📦 检测到Google Play购买记录，正在恢复...")
                    purchaseManager.syncPurchaseStatus()
                    android.util.Log.d(TAG, "✅ 购买状态已恢复")
                }
                // 两者一致
                hasActualPurchase && localProStatus -> {
                    android.util.Log.d(TAG, "✅ 购买状态一致，刷新本地记录")
                    purchaseManager.syncPurchaseStatus()
                }
                else -> {
                    android.util.Log.d(TAG, "ℹ️ 用户未购买Pro")
                }
            }

        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 同步购买状态失败: ${e.message}", e)
        }
    }

    /**
     * 检查credits初始化
     * 记录当前credits
     */
    private suspend fun checkCreditsInitialization() {
        try {
            // A failure here is only logged and does not affect the earlier steps.
            val currentCredits = creditsManager.getCredits()
            android.util.Log.d(TAG, "💰 当前credits: $currentCredits")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 检查credits失败: ${e.message}", e)
        }
    }

    /**
     * 重置初始化状态
     */
    fun reset() {
        // This clears only the guard, so the next initialize() runs the sequence again. A run
        // already in progress is not cancelled.
        hasInitialized = false
        android.util.Log.d(TAG, "🔄 初始化状态已重置")
    }
}
