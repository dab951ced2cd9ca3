/*
 * Immutable result of entry resolution: default model, whether offline is allowed, and what
 * tapping offline does and shows.
 */
package com.app.aiimglarger.domain.service

import com.app.aiimglarger.data.model.ModelType

data class SingleImageEntryPolicy(
    val defaultModelType: ModelType,
    val allowsOffline: Boolean,
    val reason: SingleImageEntryReason,
    val offlineEntryBehavior: SingleImageOfflineEntryBehavior,
    val offlineTapTargetModelType: ModelType = defaultModelType,
    val offlineTapPrompt: SingleImageOfflineEntryPrompt? = null
)
