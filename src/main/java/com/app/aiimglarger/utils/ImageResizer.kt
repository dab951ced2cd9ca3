/*
 * Shrinks a bitmap before upscaling so that its longest edge times the scale factor stays within a
 * fixed 20000-pixel cap. The object holds no state. resizeForProcessing and needsResize both take
 * the cap from getMaxOutputDimension and apply the same longest-edge test, so they agree on which
 * bitmaps get shrunk. getRecommendedSize ignores its scale argument and only reports the cap as
 * text.
 */
package com.app.aiimglarger.utils

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.max

/**
 * 图片尺寸调整工具类
 * 参考iOS策略：自动将输入图片调整到合适尺寸，确保输出不超过限制
 */
object ImageResizer {

    private const val TAG = "ImageResizer"

    /**
     * 调整输入图片尺寸，确保放大后的输出不超过限制
     * @param bitmap 原始图片
     * @param scale 放大倍数
     * @return 调整后的图片
     */
    fun resizeForProcessing(bitmap: Bitmap, scale: Int): Bitmap {
        val maxOutputSize = getMaxOutputDimension()
        
        // 计算输出尺寸
        val outputWidth = bitmap.width * scale
        val outputHeight = bitmap.height * scale
        // Only the longer output edge is checked against the cap, because the cap limits each side
        // and not the area.
        val outputMaxEdge = max(outputWidth, outputHeight)
        
        // 检查输出是否超限
        if (outputMaxEdge <= maxOutputSize) {
            Log.i(TAG, "✅ 输出尺寸安全: ${bitmap.width}x${bitmap.height} -> ${outputWidth}x${outputHeight}")
            // Returns the caller's own bitmap instance, not a copy.
            return bitmap
        }
        
        // 计算需要的压缩比例（确保输出不超限）
        val compressRatio = maxOutputSize.toFloat() / outputMaxEdge.toFloat()
        
        // 计算新的输入尺寸
        val resizedWidth = (bitmap.width * compressRatio).toInt()
        // One ratio scales both sides, so the aspect ratio is kept. toInt truncates, so the edge
        // stays within the cap. For example, 3000x2000 at scale 8 gives 24000 output, a ratio of
        // about 0.833 and a 2500x1666 input, which scales up to 20000x13328.
        val resizedHeight = (bitmap.height * compressRatio).toInt()
        
        Log.i(TAG, "========================================")
        Log.i(TAG, "📐 输出超限，自动压缩输入 (iOS策略)")
        Log.i(TAG, "原始: ${bitmap.width}x${bitmap.height} -> 输出将是: ${outputWidth}x${outputHeight}")
        Log.i(TAG, "调整后: ${resizedWidth}x${resizedHeight} -> 输出将是: ${resizedWidth * scale}x${resizedHeight * scale}")
        Log.i(TAG, "压缩比例: ${String.format("%.2f", compressRatio)}")
        Log.i(TAG, "原因: 输出最大边超过${maxOutputSize}px限制")
        Log.i(TAG, "========================================")
        
        // Passing true for the filter argument smooths the downscale with bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true)
    }

    /**
     * 检查图片是否需要调整
     */
    fun needsResize(bitmap: Bitmap, scale: Int): Boolean {
        val maxOutputSize = getMaxOutputDimension()
        val outputMaxEdge = max(bitmap.width * scale, bitmap.height * scale)
        return outputMaxEdge > maxOutputSize
    }

    /**
     * 获取建议的输入尺寸说明
     */
    fun getRecommendedSize(scale: Int): String {
        val maxOutput = getMaxOutputDimension()
        return "输出限制≤${maxOutput}px"
    }
    
    /**
     * 获取最大输出尺寸限制
     */
    private fun getMaxOutputDimension(): Int {
        // 使用20000作为安全上限
        return 20000
    }
}
