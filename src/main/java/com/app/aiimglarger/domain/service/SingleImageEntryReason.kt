/*
 * Records which device condition chose the entry policy's case.
 */
package com.app.aiimglarger.domain.service

enum class SingleImageEntryReason {
    OFFLINE_AVAILABLE,
    VERY_LOW_RAM_DEVICE,
    OFFLINE_UNSUPPORTED_DEVICE,
    DEFAULT_ONLINE_RISK_DEVICE
}
