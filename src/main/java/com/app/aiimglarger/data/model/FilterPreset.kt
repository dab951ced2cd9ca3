/*
 * Describes one filter preset: its identity, grouping, optional adjustment parameters or LUT file,
 * and an optional default intensity.
 */
package com.app.aiimglarger.data.model

/**
 * Filter preset configuration
 */
data class FilterPreset(
    val id: String,
    val name: String,
    val category: String,
    val type: String,
    val description: String,
    val parameters: Map<String, Float>? = null,
    val lutFile: String? = null,
    val intensityDefault: Float? = null
) {
    /**
     * Falls back to 0.7 when intensityDefault is null.
     */
    val defaultIntensity: Float
        get() = intensityDefault ?: 0.7f
}
