/*
 * Holds seventeen float image adjustments, where zero means unchanged, and reports whether any are
 * set in the light, color or detail group. The three group checks together cover every field, so
 * hasAnyAdjustments sees a change in any of them. Fields are var, so an instance can be edited in
 * place, while reset and scaleBy return new instances and leave this one as it is.
 */
package com.app.aiimglarger.data.model

/**
 * 图片调整参数
 *
 * 所有参数为 0 时表示不调整。
 */
data class ImageAdjustParameters(
    /** 曝光, 0 = 不调整 */
    var exposure: Float = 0.0f,

    /** 对比度, 0 = 不调整 */
    var contrast: Float = 0.0f,

    /** 高光 */
    var highlights: Float = 0.0f,

    /** 阴影 */
    var shadows: Float = 0.0f,

    /** 黑点 */
    var blacks: Float = 0.0f,

    /** 白点 */
    var whites: Float = 0.0f,

    /** 色温 */
    var temperature: Float = 0.0f,

    /** 色调 */
    var tint: Float = 0.0f,

    /** 饱和度, 0 = 原始 */
    var saturation: Float = 0.0f,

    /** 自然饱和 */
    var vibrance: Float = 0.0f,

    /** 色相偏移 */
    var hueShift: Float = 0.0f,

    /** 锐度 */
    var sharpen: Float = 0.0f,

    /** 清晰度 */
    var clarity: Float = 0.0f,

    /** 褪色 */
    var fade: Float = 0.0f,

    /** 暗角 */
    var vignette: Float = 0.0f,

    /** 降噪 */
    var noiseReduction: Float = 0.0f,

    /** 去雾 */
    var dehaze: Float = 0.0f
) {
    /** 重置为默认值 */
    fun reset(): ImageAdjustParameters = ImageAdjustParameters()

    /** 是否存在任何光影调整 */
    fun hasLightAdjustments(): Boolean {
        // Exact float comparison: any nonzero value, however small, counts as an adjustment.
        return exposure != 0f || contrast != 0f ||
               highlights != 0f || shadows != 0f ||
               blacks != 0f || whites != 0f
    }

    /** 是否存在任何色彩调整 */
    fun hasColorAdjustments(): Boolean {
        return temperature != 0f || tint != 0f ||
               saturation != 0f || vibrance != 0f ||
               hueShift != 0f
    }

    /** 是否存在任何细节调整 */
    fun hasDetailAdjustments(): Boolean {
        return sharpen != 0f || clarity != 0f ||
               fade != 0f || vignette != 0f ||
               noiseReduction != 0f || dehaze != 0f
    }

    /** 是否存在任何调整 */
    fun hasAnyAdjustments(): Boolean {
        // Short-circuits left to right, so later group checks run only when earlier ones find
        // nothing.
        return hasLightAdjustments() || hasColorAdjustments() || hasDetailAdjustments()
    }

    /** 按强度缩放所有参数 */
    fun scaleBy(intensity: Float): ImageAdjustParameters {
        // Multiplies every field by intensity with no clamping. For example, exposure 0.5 at
        // intensity 0.8 becomes 0.4, intensity 0 yields all zeros so hasAnyAdjustments is false,
        // and intensity 1 gives an equal copy.
        return copy(
            exposure = exposure * intensity,
            contrast = contrast * intensity,
            highlights = highlights * intensity,
            shadows = shadows * intensity,
            blacks = blacks * intensity,
            whites = whites * intensity,
            temperature = temperature * intensity,
            tint = tint * intensity,
            saturation = saturation * intensity,
            vibrance = vibrance * intensity,
            hueShift = hueShift * intensity,
            sharpen = sharpen * intensity,
            clarity = clarity * intensity,
            fade = fade * intensity,
            vignette = vignette * intensity,
            noiseReduction = noiseReduction * intensity,
            dehaze = dehaze * intensity
        )
    }
}
