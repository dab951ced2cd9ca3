/*
 * Holds immutable beauty strengths for eyes, brows, lips, face shape and skin, all defaulting to
 * zero so a default instance requests no change. The per-feature checks treat a value as active
 * only beyond 0.01. Some checks take the absolute value, so they accept signed values; others
 * count only positive values. hasAnyAdjustment combines the feature checks.
 */
package com.app.aiimglarger.data.model

import android.graphics.Color

/**
 * AI 美颜参数模型
 */
data class BeautyParameters(
    // 眼睛锐化强度
    val eyeSharpness: Float = 0f,
    // 眼睛提亮强度
    val eyeBrightness: Float = 0f,
    // 眉毛锐化强度
    val browSharpness: Float = 0f,
    // 眉毛加粗/加浓强度
    val browDensity: Float = 0f,
    // 眉毛明暗对比度
    val browContrast: Float = 0f,
    // 唇色明度
    val lipColorIntensity: Float = 0f,
    // 唇色改色 H (调整色相)
    val lipColorHue: Float = 0f,
    // 唇色改色 S (调整饱和度)
    val lipSaturation: Float = 0f,
    // 是否使用自定义唇色
    val useCustomLipColor: Boolean = false,
    // 自定义唇色
    val customLipColor: Int = Color.rgb(217, 76, 102),  // 默认玫瑰色
    // 脸型瘦脸强度
    val faceSlimming: Float = 0f,
    // 眼睛大小
    val eyeEnlargement: Float = 0f,
    // 左眼缩放
    val leftEyeSize: Float = 0f,
    // 右眼缩放
    val rightEyeSize: Float = 0f,
    // 皮肤磨皮强度
    val skinSmoothing: Float = 0f,
    // 皮肤提亮强度
    val skinBrightening: Float = 0f,
    // 肤色统一
    val skinToneNormalization: Float = 0f,
    // 暗沉提亮
    val shadowLightening: Float = 0f,
    // 是否显示皮肤绘制区域
    val showSkinMask: Boolean = false
) {
    /**
     * 检查是否有任何参数被调整
     */
    fun hasAnyAdjustment(): Boolean {
        // Stops at the first active group. showSkinMask and customLipColor are not consulted, so
        // toggling the mask alone reports no adjustment.
        return hasEyeEffects() ||
               hasBrowEffects() ||
               hasLipEffects() ||
               hasFaceReshape() ||
               hasSkinEffects()
    }

    fun hasEyeEffects(): Boolean {
        // Sharpness counts only when positive, while brightness counts in either direction:
        // eyeBrightness = -0.5 activates eyes, but eyeSharpness = -0.5 does not.
        return eyeSharpness > 0.01f || kotlin.math.abs(eyeBrightness) > 0.01f
    }

    fun hasBrowEffects(): Boolean {
        // Negative brow values never activate this group.
        return browSharpness > 0.01f || browDensity > 0.01f || browContrast > 0.01f
    }

    fun hasLipEffects(): Boolean {
        // Choosing a custom colour alone does not activate lip effects; a lipColorIntensity above
        // 0.01 is still required.
        return lipColorIntensity > 0.01f ||
            kotlin.math.abs(lipColorHue) > 0.01f ||
            kotlin.math.abs(lipSaturation) > 0.01f ||
            (useCustomLipColor && lipColorIntensity > 0.01f)
    }

    fun hasFaceReshape(): Boolean {
        // All reshape values are signed, so faceSlimming = -0.2 still counts.
        return kotlin.math.abs(faceSlimming) > 0.01f ||
            kotlin.math.abs(eyeEnlargement) > 0.01f ||
            kotlin.math.abs(leftEyeSize) > 0.01f ||
            kotlin.math.abs(rightEyeSize) > 0.01f
    }

    fun hasSkinEffects(): Boolean {
        // A value of exactly 0.01 counts as untouched.
        return skinSmoothing > 0.01f ||
            skinBrightening > 0.01f ||
            skinToneNormalization > 0.01f ||
            shadowLightening > 0.01f
    }
}
