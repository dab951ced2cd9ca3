/*
 * Lists six beauty tools. Each pairs a label string resource with an icon drawable.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.app.aiimglarger.R

enum class BeautyFeature(
    @param:StringRes val stringResId: Int,
    @param:DrawableRes val iconRes: Int
) {
    MAGIC_RETOUCH(R.string.beauty_feature_magic, R.drawable.icons_magic),
    EYE_ENHANCEMENT(R.string.beauty_feature_eyes, R.drawable.icons_eyes),
    BROW_ENHANCEMENT(R.string.beauty_feature_brows, R.drawable.icons_brows),
    FACE_SHAPE(R.string.beauty_feature_face, R.drawable.icons_face),
    EYE_SIZE(R.string.beauty_feature_eye_size, R.drawable.icons_eye_size),
    LIP_ENHANCEMENT(R.string.beauty_feature_lips, R.drawable.icons_lips);

    companion object {
        /**
         * Returns a new list on every call, in declaration order, from MAGIC_RETOUCH to
         * LIP_ENHANCEMENT.
         */
        fun allCases(): List<BeautyFeature> = values().toList()
    }
}
