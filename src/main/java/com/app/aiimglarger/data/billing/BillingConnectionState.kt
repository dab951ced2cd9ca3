package com.app.aiimglarger.data.billing

/**
 * Billing连接状态
 */
enum class BillingConnectionState {
    /**
     * Only CONNECTED lets the startup purchase sync proceed; the other states skip it.
     */
    DISCONNECTED,  // 未连接
    CONNECTING,    // 连接中
    CONNECTED      // 已连接
}
