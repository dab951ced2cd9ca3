package com.app.aiimglarger.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * History record for task history
 */
@Entity(tableName = "history_records")
data class HistoryRecord(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "recordCode")
    val code: String,
    val type: PhotoAIType,
    val status: ProcessingStatus,
    val thumbnailPath: String,
    val originalPath: String = "",
    val resultUrl: String? = null,
    val localResultPath: String = "",
    val scaleRadio: Int? = null,
    @ColumnInfo(name = "createdAt")
    val createTime: Long = System.currentTimeMillis(),
    val originalWidth: Int = 0,
    val originalHeight: Int = 0
) {
    /** Stored for HistoryDao's pending query: a record is saved once its status is finished. */
    @ColumnInfo(name = "isSaved")
    var isSaved: Boolean = status.isFinished
}
