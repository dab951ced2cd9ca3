/*
 * Upscale factors 2x, 4x and 8x, with the factor also given as a Float.
 */
package com.app.aiimglarger.data.model

enum class ScaleOption(val multiplier: Int, val displayName: String, val rawValue: Int) {
    SCALE_2X(2, "2x", 2),
    SCALE_4X(4, "4x", 4),
    SCALE_8X(8, "8x", 8);

    val scale: Float get() = multiplier.toFloat()
}
