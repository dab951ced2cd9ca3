package com.app.aiimglarger.presentation.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** Entry in the crop ratio selector. */
internal data class CropRatioItem(
    @StringRes val nameRes: Int,
    val icon: ImageVector,
    val fixRatio: Boolean,
    val ratioX: Int = 0,
    val ratioY: Int = 0,
    /** Optional numeric label for the entry. */
    val numericLabel: String? = null,
)
