/*
 * Bundles upscaling settings and derives output sizes from the scale multiplier. The capped
 * calculation builds on the ideal one, shrinking it proportionally when its longer side exceeds a
 * limit.
 */
package com.app.aiimglarger.data.model

import android.util.Size

/**
 * 增强选项配置
 */
data class EnlargerOptions(
    /** 放大倍数 */
    val scaleMultiple: ScaleOption = ScaleOption.SCALE_2X,
    /** 模型类型 */
    val modelType: ModelType = ModelType.OFFLINE,
    /** 输出质量 */
    val quality: QualityOption = QualityOption.HIGH,
    /** 是否使用 GPU 加速 */
    val useGpu: Boolean = true,
    /** 输出格式 */
    val outputFormat: ImageFormat = ImageFormat.PNG
) {
    /**
     * 放大倍数 (scaleMultiple 的别名)
     */
    val scale: ScaleOption
        get() = scaleMultiple

    fun calculateResultResolution(inputWidth: Int, inputHeight: Int): Size {
        val multiplier = scaleMultiple.multiplier
        // With a multiplier of 4, 1000x750 becomes 4000x3000.
        return Size(inputWidth * multiplier, inputHeight * multiplier)
    }

    fun calculateCappedResultResolution(inputWidth: Int, inputHeight: Int, maxOutputDimension: Int): Size {
        val idealSize = calculateResultResolution(inputWidth, inputHeight)
        val largestDimension = maxOf(idealSize.width, idealSize.height)
        // A size exactly at the limit is returned unchanged.
        if (largestDimension <= maxOutputDimension) {
            return idealSize
        }

        // Ideal 4000x3000 with a limit of 2048 gives a factor of 0.512, so the result is
        // 2048x1536. toInt truncates, and coerceAtLeast(1) keeps a very thin side from reaching
        // zero.
        val scaleFactor = maxOutputDimension.toFloat() / largestDimension.toFloat()
        return Size(
            (idealSize.width * scaleFactor).toInt().coerceAtLeast(1),
            (idealSize.height * scaleFactor).toInt().coerceAtLeast(1)
        )
    }
}
