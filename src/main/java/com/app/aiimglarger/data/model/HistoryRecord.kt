package com.app.aiimglarger.data.model

import java.util.UUID

/**
 * History record for task history
 */
data class HistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val code: String,
    val type: PhotoAIType,
    val status: ProcessingStatus,
    val thumbnailPath: String,
    val originalPath: String = "",
    val resultUrl: String? = null,
    val localResultPath: String = "",
    val scaleRadio: Int? = null,
    val createTime: Long = System.currentTimeMillis(),
    val originalWidth: Int = 0,
    val originalHeight: Int = 0
)
