/*
 * One image's state in a batch job; its fields are vals, so any change means building a copy.
 */
package com.app.aiimglarger.data.model

import android.net.Uri

data class BatchImageItem(
    val id: String,
    val originalImageUri: Uri,
    val name: String,
    val originalSize: ImageSize,
    val status: BatchStatus = BatchStatus.PENDING,
    val scale: Int = 2,
    val outputUri: Uri? = null,
    val progress: Float = 0f,
    val errorMessage: String? = null,
    val isSaved: Boolean = false,
    val isSaving: Boolean = false
)
