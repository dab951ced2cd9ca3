/*
 * A chosen filter preset and its strength, which defaults to 0.7.
 */
package com.app.aiimglarger.data.model

data class SelectedFilter(
    val preset: FilterPreset,
    val intensity: Float = 0.7f
)
