/*
 * Immutable adjustment state in which 0 means a slider is untouched and a null filter means no
 * filter is chosen.
 */
package com.app.aiimglarger.data.model

data class AdjustParameters(
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val exposure: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val sharpness: Float = 0f,
    val noise: Float = 0f,
    val vignette: Float = 0f,
    val selectedFilter: String? = null
) {
    /**
     * Any single nonzero value is enough: vignette = 0.2f alone returns true, as does a chosen
     * filter with all sliders at 0.
     */
    fun hasAnyAdjustment(): Boolean {
        return brightness != 0f || contrast != 0f || saturation != 0f ||
               temperature != 0f || tint != 0f || exposure != 0f ||
               highlights != 0f || shadows != 0f || sharpness != 0f ||
               noise != 0f || vignette != 0f || selectedFilter != null
    }
    
    /**
     * Returns all defaults and leaves this instance unchanged, so callers must use the result.
     */
    fun reset(): AdjustParameters = AdjustParameters()
}
