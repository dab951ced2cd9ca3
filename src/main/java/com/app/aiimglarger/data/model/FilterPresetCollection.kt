package com.app.aiimglarger.data.model

/**
 * Collection of filter presets
 */
data class FilterPresetCollection(
    val version: Int,
    val description: String,
    val valueRanges: Map<String, List<Float>>,
    val filters: List<FilterPreset>
)
