/*
 * Adjustment groups; each name also appears in AdjustFeature, which adds MAGIC_SHARP.
 */
package com.app.aiimglarger.data.model

enum class AdjustCategory {
    LIGHT,
    COLOR,
    DETAIL,
    PRESET,
    LUT
}
