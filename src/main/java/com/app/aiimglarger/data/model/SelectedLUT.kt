package com.app.aiimglarger.data.model

/**
 * Runtime state of a user-selected LUT with intensity.
 */
data class SelectedLUT(
    val lut: LUTItem,
    val intensity: Float = 0.8f
)
