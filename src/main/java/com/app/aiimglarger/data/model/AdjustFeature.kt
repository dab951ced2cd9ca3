/*
 * Adjustment features, each paired with a string resource for its label and an icon key string.
 */
package com.app.aiimglarger.data.model

import com.app.aiimglarger.R

enum class AdjustFeature(val stringResId: Int, val icon: String) {
    MAGIC_SHARP(R.string.adjust_feature_magic, "icons-magic"),
    PRESET(R.string.adjust_feature_preset, "icons-present"),
    LUT(R.string.adjust_feature_lut, "icons-lut"),
    LIGHT(R.string.adjust_feature_light, "icons-light"),
    COLOR(R.string.adjust_feature_color, "icons-color"),
    DETAIL(R.string.adjust_feature_detail, "icons-detail");
    
    companion object {
        /**
         * values() builds a new array on each call, so each call returns a fresh list in
         * declaration order, starting with MAGIC_SHARP.
         */
        fun getAll(): List<AdjustFeature> = values().toList()
    }
}
