/*
 * Scales bitmaps by drawing them onto a newly allocated ARGB_8888 canvas with bitmap filtering
 * turned on. The two resize methods follow the same steps: allocate the output, stretch the whole
 * source rectangle into the whole destination rectangle, and return the result. Any Throwable is
 * caught, logged and turned into null, including an OutOfMemoryError from the allocation. Callers
 * must therefore check for null. canSafelyResize2x only does arithmetic and allocates nothing. Its
 * default limit of 20000 matches the cap in ImageResizer.
 */
package com.app.aiimglarger.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log

/**
 * 高质量缩放工具（基于Canvas插值）
 */
object LanczosScaler {
    
    private const val TAG = "LanczosScaler"
    
    /**
     * 使用Canvas + 高质量插值进行2倍放大（模拟Lanczos）
     * @param input 输入图片
     * @return 放大2倍的图片，失败返回null
     */
    fun resize2x(input: Bitmap): Bitmap? {
        return try {
            val targetWidth = input.width * 2
            val targetHeight = input.height * 2
            
            Log.i(TAG, "🔍 Lanczos 2x: ${input.width}x${input.height} -> ${targetWidth}x${targetHeight}")
            
            // 创建目标Bitmap
            val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            // The canvas draws straight into output's pixels, so output holds the result once
            // drawBitmap returns.
            val canvas = Canvas(output)
            
            // 使用最高质量的Paint
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply {
                // The constructor's FILTER_BITMAP_FLAG already turns this on. Setting it again
                // changes nothing.
                isFilterBitmap = true  // 双线性过滤
                isAntiAlias = true
                isDither = false
            }
            
            // 定义源和目标矩形
            val srcRect = Rect(0, 0, input.width, input.height)
            // Both rectangles cover the full bitmaps, so drawBitmap stretches the entire input
            // over the entire output.
            val dstRect = Rect(0, 0, targetWidth, targetHeight)
            
            // 绘制放大后的图片
            canvas.drawBitmap(input, srcRect, dstRect, paint)
            
            // Integer division truncates the size in MB. For example, 4000x3000 at 4 bytes per
            // pixel is 48,000,000 bytes, which logs as 45MB.
            Log.i(TAG, "✅ Lanczos 2x完成: ${output.width}x${output.height}, ${output.byteCount/1024/1024}MB")
            output
            
        } catch (e: Throwable) {
            Log.e(TAG, "❌ Lanczos 2x失败: ${e.message}", e)
            null
        }
    }
    
    /**
     * 使用Canvas + 高质量插值进行缩放
     * @param input 输入图片
     * @param targetWidth 目标宽度
     * @param targetHeight 目标高度
     * @return 缩放后的图片，失败返回null
     */
    fun resize(input: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap? {
        return try {
            // 验证尺寸有效性
            if (targetWidth <= 0 || targetHeight <= 0) {
                Log.e(TAG, "❌ 无效的目标尺寸: ${targetWidth}x${targetHeight}")
                // This return leaves the function with null before any bitmap is allocated.
                return null
            }
            
            Log.i(TAG, "🔍 Lanczos缩放: ${input.width}x${input.height} -> ${targetWidth}x${targetHeight}")
            
            // 创建目标Bitmap
            val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            
            // 使用最高质量的Paint
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply {
                isFilterBitmap = true  // 双线性过滤
                isAntiAlias = true
                isDither = false
            }
            
            // 定义源和目标矩形
            val srcRect = Rect(0, 0, input.width, input.height)
            // The target size is used as given, so a target with a different aspect ratio
            // stretches the image unevenly.
            val dstRect = Rect(0, 0, targetWidth, targetHeight)
            
            // 绘制缩放后的图片
            canvas.drawBitmap(input, srcRect, dstRect, paint)
            
            Log.i(TAG, "✅ Lanczos缩放完成: ${output.width}x${output.height}")
            output
            
        } catch (e: Throwable) {
            Log.e(TAG, "❌ Lanczos缩放失败: ${e.message}", e)
            null
        }
    }
    
    /**
     * 检查是否可以安全进行2倍放大
     * @param width 原始宽度
     * @param height 原始高度
     * @param maxDimension 最大边限制
     * @return 是否可以安全放大
     */
    fun canSafelyResize2x(width: Int, height: Int, maxDimension: Int = 20000): Boolean {
        // Doubling 12000x8000 gives a longest edge of 24000, which exceeds the default 20000, so
        // this returns false.
        val outputMaxDimension = maxOf(width * 2, height * 2)
        return outputMaxDimension <= maxDimension
    }
}
