package com.app.aiimglarger.presentation.enlarge

import android.net.Uri

/**
 * UI State for Enlarge Screen
 */
sealed class EnlargeUiState {
    /**
     * Idle state
     */
    object Idle : EnlargeUiState()

    /**
     * Processing state - enlarging image
     */
    data class Processing(val progress: Float = 0f) : EnlargeUiState()

    /**
     * Success state - image enlarged successfully
     */
    data class Success(
        val originalSize: String,
        val newSize: String,
        val processingTime: Long
    ) : EnlargeUiState()

    /**
     * Error state - processing failed
     */
    data class Error(val message: String) : EnlargeUiState()

    /**
     * Saving state - saving the image
     */
    object Saving : EnlargeUiState()

    /**
     * Saved state - image saved at the given Uri
     */
    data class Saved(val uri: Uri) : EnlargeUiState()

    /**
     * Ready to share state
     */
    data class ReadyToShare(val uri: Uri) : EnlargeUiState()
}
