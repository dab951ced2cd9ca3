/*
 * Beautifies a face in an Android Bitmap. It smooths, brightens, evens the tone of and lifts the
 * shadows of skin inside a soft face mask, enhances the eye and brow areas, recolors the lips, and
 * warps the image to slim the face and resize the eyes. The public entry runs
 * ApplyBeautyEffectsBlock on Dispatchers.Default and hands it the input, the parameters, the
 * optional FaceData and this processor; the stage methods scale normalized landmark coordinates by
 * the image width and height. applySkinEnhancement builds one FaceMaskData from the face contour
 * and passes it to each skin step. Each skin step reads only the mask's bounding rectangle, writes
 * its result into a fresh mutable copy, and returns its input unchanged when there is no mask or
 * it fails. The local eye, brow and lip passes write with setPixels straight into the bitmap they
 * receive, and applyFaceReshape warps a copy in place, so the bitmaps handed to those writers must
 * be mutable.
 */
package com.app.aiimglarger.domain.processor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 美颜处理器
 *
 * 功能：
 * - 磨皮（模糊混合）
 * - 美白（亮度增益）
 * - 肤色均匀化、阴影提亮
 * - 眼部/眉毛/嘴唇局部增强
 * - 面部重塑（瘦脸、大眼）
 */
@Singleton
class BeautyProcessorNew @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "BeautyProcessor"
    }

    /**
     * 清理缓存，触发GC
     */
    fun clearCache() {
        // Only asks the runtime to collect garbage and run finalizers; the class has no fields
        // besides the context, so nothing of its own is released here.
        System.gc()
        System.runFinalization()
        Log.d(TAG, "🗑️ 缓存已清理，强制GC回收")
    }

    /**
     * 应用所有美颜效果（主入口）
     *
     * @param inputBitmap 输入图片
     * @param parameters 美颜参数
     * @param faceData 人脸数据
     * @return 美化后的图片
     */
    suspend fun applyBeautyEffects(
        inputBitmap: Bitmap,
        parameters: BeautyParameters,
        faceData: FaceData?
    ): Bitmap = withContext(
        Dispatchers.Default,
        ApplyBeautyEffectsBlock(faceData, inputBitmap, parameters, this)
    )

    /**
     * 重载：不使用人脸数据
     */
    suspend fun applyBeautyEffects(
        inputBitmap: Bitmap,
        parameters: BeautyParameters
    ): Bitmap = applyBeautyEffects(inputBitmap, parameters, null)

    /**
     * 应用肤质改善效果（磨皮、美白、肤色均匀化、阴影提亮）
     */
    internal suspend fun applySkinEnhancement(
        bitmap: Bitmap,
        parameters: BeautyParameters,
        faceData: FaceData?
    ): Bitmap {
        // Steps run in a fixed order (smooth, brighten, normalize tone, lift shadows), and each
        // one consumes the previous output. A step returns either its input, when skipped or
        // failed, or a new bitmap. The previous intermediate is recycled only when a new one
        // replaced it and it is not the caller's bitmap. So the input is never recycled here, and
        // the returned bitmap, which may be the input itself, belongs to the caller.
        var result = bitmap

        // 构建面部蒙版数据
        val faceMaskData = buildFaceMaskData(faceData, bitmap.width, bitmap.height)

        // 1. 磨皮
        if (parameters.skinSmoothing > 0.01f) {
            // The 0.01 thresholds treat tiny slider values as off, so a skipped step makes no copy
            // at all.
            val smoothResult = applySkinSmoothing(result, parameters.skinSmoothing, faceMaskData)
            if (smoothResult != result && result != bitmap) {
                result.recycle()
            }
            result = smoothResult
        }

        // 2. 美白
        if (parameters.skinBrightening > 0.01f) {
            val whiteResult = applySkinBrightening(result, parameters.skinBrightening, faceMaskData)
            if (whiteResult != result && result != bitmap) {
                result.recycle()
            }
            result = whiteResult
        }

        // 3. 肤色均匀化
        if (parameters.skinToneNormalization > 0.01f) {
            val normalizeResult = applySkinToneNormalization(result, parameters.skinToneNormalization, faceMaskData)
            if (normalizeResult != result && result != bitmap) {
                result.recycle()
            }
            result = normalizeResult
        }

        // 4. 提亮阴影
        if (parameters.shadowLightening > 0.01f) {
            val shadow = applyShadowLightening(result, parameters.shadowLightening, faceMaskData)
            if (shadow != result && result != bitmap) {
                result.recycle()
            }
            result = shadow
        }

        return result
    }

    /**
     * 构建面部蒙版数据
     *
     * 1. 路径填充面部轮廓区域（顶部向上扩展以包含额头）
     * 2. 快速模糊平滑边缘
     * 3. 存储单通道蒙版数据（R通道值）
     *
     * 无面部轮廓时返回 null，跳过所有皮肤效果
     */
    private suspend fun buildFaceMaskData(
        faceData: FaceData?,
        imageWidth: Int,
        imageHeight: Int
    ): FaceMaskData? {
        // Contour points are normalized to 0..1 and are scaled to pixels below; fewer than three
        // points cannot enclose an area, so null is returned and the whole skin pipeline is
        // skipped.
        val contour = faceData?.landmarks?.faceContour
        if (contour == null || contour.size < 3) {
            Log.d(TAG, "buildFaceMask: 无 faceContour，跳过所有皮肤效果（对齐 iOS）")
            return null
        }

        // 面部轮廓点转为像素坐标
        val points = contour.map { point ->
            PointF(point.x * imageWidth, point.y * imageHeight)
        }

        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // faceHeight is floored at 1, so the expansion ranges below stay positive even for a flat
        // contour.
        val faceHeight = (maxY - minY).coerceAtLeast(1f)

        // 向上偏移顶部点，确保包含额头区域
        val expansionOffset = faceHeight * 0.18f
        val topExpansionRange = faceHeight * 0.35f

        // Points in the top 35% of the face are lifted by up to 18% of face height, with a linear
        // falloff: for faceHeight 400 the topmost point (factor 1) rises 72 px, a point 70 px
        // below it (factor 0.5) rises 36 px, and points 140 px or more below the top stay put.
        val expandedPoints = points.map { point ->
            var expandedY = point.y
            if (point.y < minY + topExpansionRange) {
                val factor = ((minY + topExpansionRange - point.y) / topExpansionRange).coerceIn(0f, 1f)
                expandedY = point.y - expansionOffset * factor
            }
            PointF(point.x, expandedY)
        }

        // 创建路径（使用扩展后的点）
        val path = Path().apply {
            moveTo(expandedPoints[0].x, expandedPoints[0].y)
            for (i in 1 until expandedPoints.size) {
                lineTo(expandedPoints[i].x, expandedPoints[i].y)
            }
            close()
        }

        // 计算边界框
        val left = expandedPoints.minOf { it.x }.toInt().coerceAtLeast(0)
        // Together with left, these bounds are clamped to the image and are inclusive on both
        // ends, so a forehead lifted above row 0 is cut off at the top edge.
        val top = expandedPoints.minOf { it.y }.toInt().coerceAtLeast(0)
        val right = expandedPoints.maxOf { it.x }.toInt().coerceAtMost(imageWidth - 1)
        val bottom = expandedPoints.maxOf { it.y }.toInt().coerceAtMost(imageHeight - 1)

        // Sizes count both inclusive edges, so a contour spanning x 100..299 gives 200 columns;
        // FaceMaskData keeps the same inclusive bounds, and every consumer recomputes the sizes
        // the same way.
        val regionWidth = right - left + 1
        val regionHeight = bottom - top + 1

        // 调整path坐标到region
        val translatedPath = Path().apply {
            // Subtracting left and top moves the path into the mask bitmap's local coordinates, so
            // mask pixel (0,0) lines up with image pixel (left, top).
            moveTo(expandedPoints[0].x - left, expandedPoints[0].y - top)
            for (i in 1 until expandedPoints.size) {
                lineTo(expandedPoints[i].x - left, expandedPoints[i].y - top)
            }
            close()
        }

        // 创建蒙版Bitmap
        val maskBitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888)
        // A white antialiased fill gives 255 inside, 0 outside and partial coverage along the
        // edge, equally in every channel.
        val canvas = Canvas(maskBitmap)
        val paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawPath(translatedPath, paint)

        // 应用模糊平滑边缘
        val blurRadius = (faceHeight * 0.025f).coerceIn(3f, 25f)
        // The blur radius is 2.5% of face height kept within 3..25 px, e.g. 10 px for a 400 px
        // face, so the effects fade out across the edge instead of stopping at a hard line.
        // fastBlur is suspending and can throw CancellationException here.
        val blurredMask = fastBlur(maskBitmap, blurRadius)
        maskBitmap.recycle()

        // 将蒙版数据转换为FloatArray（只存储R通道的值）
        val maskPixels = IntArray(regionWidth * regionHeight)
        blurredMask.getPixels(maskPixels, 0, regionWidth, 0, 0, regionWidth, regionHeight)
        blurredMask.recycle()

        // After the blur, red tracks the white coverage, so red alone is kept as a 0..1 weight.
        // The array is row-major with stride regionWidth, the same layout the skin steps use for
        // their region pixels.
        val softMask = FloatArray(maskPixels.size) { i ->
            // 只取R通道（白色区域值高），归一化到 0~1
            ((maskPixels[i] shr 16) and 0xFF).toFloat() / 255f
        }

        // The mask covers only this inclusive rectangle, and each value belongs to the pixel at
        // the same offset inside it.
        return FaceMaskData(
            softMask = softMask,
            left = left,
            top = top,
            right = right,
            bottom = bottom
        )
    }

    /**
     * 磨皮效果
     *
     * 1. 根据图片尺寸计算自适应模糊半径
     * 2. 缩小图片后快速模糊，再放大回原尺寸
     * 3. 仅在面部蒙版区域混合原图与模糊图
     */
    private suspend fun applySkinSmoothing(
        bitmap: Bitmap,
        smoothness: Float,
        faceMaskData: FaceMaskData?
    ): Bitmap {
        Log.d(TAG, "应用磨皮效果: smoothness=$smoothness")

        // A null mask means no usable contour, so the input is returned unchanged and the caller
        // sees no new bitmap.
        if (faceMaskData == null) {
            Log.d(TAG, "磨皮: 未检测到人脸，跳过")
            return bitmap
        }

        // Any failure, including OutOfMemoryError, falls back to returning the input, which
        // applySkinEnhancement treats as a skipped step.
        return try {
            val width = bitmap.width
            val height = bitmap.height

            // 基于图片大小的自适应系数
            val imageSize = sqrt(width.toFloat() * height.toFloat())
            // The size measure is the geometric mean of width and height, clamped to 500..3000 and
            // divided by 1000, so the radius follows resolution: a 2000 × 1500 image gives about
            // 1732 and a factor of 1.73.
            val clampedSize = imageSize.coerceIn(500f, 3000f)
            val sizeFactor = clampedSize / 1000f

            // 模糊半径
            val normalizedSmoothness = smoothness.pow(1.1f)
            // With smoothness 0.5: 0.5^1.1 ≈ 0.467, baseRange ≈ 4.33, and at factor 1.73 the
            // radius is about 7.5 px.
            val baseRange = 2f + (normalizedSmoothness * 5f)
            val radius = baseRange * sizeFactor

            // 缩放比例：半径越大，缩得越小
            val scaleFactor = (1.0f / (radius * 0.5f)).coerceIn(0.05f, 0.5f)

            // 创建小图 + 快速模糊
            val scaledWidth = (width * scaleFactor).toInt().coerceAtLeast(1)
            // The scale factor is 2 / radius kept within 0.05..0.5, so radius 7.5 gives about
            // 0.27. The image is then blurred at roughly a quarter of its size with a radius of
            // 7.5 × 0.27 ≈ 2 px, which approximates the full radius at much lower cost. Scaled
            // sizes are floored at 1 for tiny inputs.
            val scaledHeight = (height * scaleFactor).toInt().coerceAtLeast(1)
            val smallBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)

            val scaledRadius = (radius * scaleFactor).coerceAtLeast(1f)

            // Each temporary is recycled as soon as the next one exists, so apart from the input
            // only blurredFull stays alive at full size, until its region pixels are copied out.
            val blurredSmall = fastBlur(smallBitmap, scaledRadius)
            smallBitmap.recycle()

            // 放大回原始尺寸
            val blurredFull = Bitmap.createScaledBitmap(blurredSmall, width, height, true)
            blurredSmall.recycle()

            // 原图在模糊混合结果中的占比
            val intensity = (0.45f - smoothness.pow(1.5f) * 0.35f).coerceIn(0.1f, 0.45f)

            // 提取面部区域
            val regionLeft = faceMaskData.left
            // intensity above is the share of the original kept in the first blend. It falls from
            // 0.45 as smoothness rises and is clamped at 0.1; smoothness 0.5 gives 0.45 − 0.354 ×
            // 0.35 ≈ 0.326. From here on only the mask's bounding rectangle is read, so pixels
            // outside it are never touched.
            val regionRight = faceMaskData.right
            val regionTop = faceMaskData.top
            val regionBottom = faceMaskData.bottom
            val regionWidth = regionRight - regionLeft + 1
            val regionHeight = regionBottom - regionTop + 1

            // Both arrays use stride regionWidth, the same layout as softMask, so index i names
            // the same pixel in all three.
            val origPixels = IntArray(regionWidth * regionHeight)
            val blurPixels = IntArray(regionWidth * regionHeight)
            bitmap.getPixels(origPixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)
            blurredFull.getPixels(blurPixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)
            blurredFull.recycle()

            // 每通道：mixed = blur + (orig - blur) * intensity
            val blendedPixels = IntArray(origPixels.size)
            // The first pass keeps some detail: each channel moves from the blurred value toward
            // the original by intensity. For example, blur 150 and original 200 at intensity 0.33
            // give 166. Alpha is taken from the original.
            for (i in origPixels.indices) {
                val orig = origPixels[i]
                val blurred = blurPixels[i]
                val r = mixChannel(intensity, orig shr 16 and 0xFF, blurred shr 16 and 0xFF)
                val g = mixChannel(intensity, orig shr 8 and 0xFF, blurred shr 8 and 0xFF)
                val b = mixChannel(intensity, orig and 0xFF, blurred and 0xFF)
                val a = orig and 0xFF000000.toInt()
                blendedPixels[i] = a or (r shl 16) or (g shl 8) or b
            }

            // 按滑块值分段映射蒙版强度
            val maskAlphaScale: Float = when {
                // A piecewise linear map from the slider to the mask's peak opacity, continuous at
                // 0.3, 0.6 and 0.85: 0.3 → 0.24, 0.5 → 0.48, 0.6 → 0.60, 1.0 → 0.95.
                smoothness <= 0.3f -> smoothness * 0.8f
                smoothness <= 0.6f -> 0.24f + (smoothness - 0.3f) / 0.3f * 0.36f  // 0.24 ~ 0.60
                smoothness <= 0.85f -> 0.60f + (smoothness - 0.6f) / 0.25f * 0.25f // 0.60 ~ 0.85
                else -> 0.85f + (smoothness - 0.85f) / 0.15f * 0.1f               // 0.85 ~ 0.95
            }.coerceIn(0f, 1f)

            // 每个像素只读写自身位置，可直接在原数组上修改
            val finalPixels = origPixels

            // The second pass blends each original pixel toward the partly smoothed one by mask ×
            // scale. Pixels whose mask is below 0.01 keep the values just read, which leaves the
            // corners of the bounding box outside the face as they were.
            for (i in finalPixels.indices) {
                val edgeAlpha = faceMaskData.softMask[i]
                if (edgeAlpha < 0.01f) continue

                val maskAlpha = (edgeAlpha * maskAlphaScale).coerceIn(0f, 1f)
                // alpha and inverseAlpha always sum to 255, so blendWeighted gives a weighted
                // mean: alpha 128 with original 200 and smoothed 100 gives (200 × 127 + 100 × 128)
                // / 255 ≈ 149.
                val alpha = (maskAlpha * 255).toInt()
                val inverseAlpha = 255 - alpha

                val orig = finalPixels[i]
                val blurred = blendedPixels[i]

                val origR = (orig shr 16) and 0xFF
                val origG = (orig shr 8) and 0xFF
                val origB = orig and 0xFF

                val blurR = (blurred shr 16) and 0xFF
                val blurG = (blurred shr 8) and 0xFF
                val blurB = blurred and 0xFF

                val finalR = blendWeighted(inverseAlpha, alpha, origR, blurR)
                val finalG = blendWeighted(inverseAlpha, alpha, origG, blurG)
                val finalB = blendWeighted(inverseAlpha, alpha, origB, blurB)

                val origA = (orig shr 24) and 0xFF
                finalPixels[i] = (origA shl 24) or (finalR shl 16) or (finalG shl 8) or finalB
            }

            // 创建结果图（一次性写入）
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            // The whole input is copied once and only the face rectangle is overwritten, so
            // everything outside it matches the input exactly.
            result.setPixels(finalPixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 磨皮OOM: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 磨皮异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 通道混合：smooth + (original - smooth) * strength
     */
    private fun mixChannel(strength: Float, original: Int, smooth: Int): Int {
        // Truncates rather than rounds, so 166.5 becomes 166; with strength in 0..1 the value
        // stays between the two inputs.
        val value = smooth + (original - smooth) * strength
        return value.toInt().coerceIn(0, 255)
    }

    /**
     * 带权重的RGB混合
     */
    private fun blendWeighted(
        invAlpha: Int,
        alpha: Int,
        src: Int,
        dst: Int
    ): Int {
        // Integer division truncates. When the weights sum to 255 the result is a weighted mean in
        // which invAlpha weights src and alpha weights dst.
        return ((src * invAlpha + dst * alpha) / 255).coerceIn(0, 255)
    }

    /**
     * 美白效果
     *
     * 只对面部蒙版区域提亮，高光区域逐渐减弱，避免过曝
     */
    private fun applySkinBrightening(
        bitmap: Bitmap,
        brightening: Float,
        faceMaskData: FaceMaskData?
    ): Bitmap {
        Log.d(TAG, "应用美白效果: brightening=$brightening")

        if (faceMaskData == null) {
            Log.d(TAG, "美白: 未检测到人脸，跳过")
            return bitmap
        }

        return try {
            // Brightening is capped at 0.5, and this capped b also scales the per-pixel strength
            // below.
            val b = brightening.coerceIn(0f, 0.5f)

            // 四段映射：前半段柔和，后半段强力
            val ev = when {
                // ev grows slowly at first and faster later: b 0.15 → 0.3, 0.30 → 0.7, 0.40 → 1.0,
                // 0.50 → 1.3. For example, b 0.2 gives ev ≈ 0.433 and a gain of 2^0.433 ≈ 1.35.
                b <= 0.15f -> (b / 0.15f) * 0.3f
                b <= 0.30f -> 0.3f + ((b - 0.15f) / 0.15f) * 0.4f
                b <= 0.40f -> 0.7f + ((b - 0.30f) / 0.10f) * 0.3f
                else -> 1.0f + ((b - 0.40f) / 0.10f) * 0.3f
            }

            // 封顶 gain = 3.0（避免极端亮度导致白化）
            val gain = 2.0f.pow(ev).coerceIn(1.0f, 3.0f)

            // 提取面部区域
            val regionLeft = faceMaskData.left
            // Because b is capped at 0.5, the gain above is at most 2^1.3 ≈ 2.46, and its lower
            // clamp of 1 means this step never darkens.
            val regionRight = faceMaskData.right
            val regionTop = faceMaskData.top
            val regionBottom = faceMaskData.bottom
            val regionWidth = regionRight - regionLeft + 1
            val regionHeight = regionBottom - regionTop + 1

            val pixels = IntArray(regionWidth * regionHeight)
            bitmap.getPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            // 高亮保护阈值，强度较高时放宽
            val brThreshold = if (b > 0.35f) 0.65f else 0.75f
            // Above b 0.35 highlight protection starts earlier: brightening fades out from
            // luminance 0.65 and stops at 0.95, instead of 0.75 and 0.98.
            val brThresholdHigh = if (b > 0.35f) 0.95f else 0.98f

            for (y in 0 until regionHeight) {
                for (x in 0 until regionWidth) {
                    // maskIndex serves both the pixel array and softMask, because both are
                    // regionWidth wide.
                    val maskIndex = y * regionWidth + x
                    val maskValue = faceMaskData.softMask[maskIndex]

                    if (maskValue < 0.01f) continue // 跳过保留区域

                    // 0xAARRGGBB
                    val pixel = pixels[maskIndex]
                    val a = (pixel ushr 24) and 0xFF
                    val r = (pixel ushr 16) and 0xFF
                    val g = (pixel ushr 8) and 0xFF
                    val b0 = pixel and 0xFF

                    // 亮 mask
                    val l = (0.2126f * r + 0.7152f * g + 0.0722f * b0) / 255f
                    // l is Rec.709 luminance in 0..1. brightMask falls linearly from 1 at the low
                    // threshold to 0 at the high one, so thresholds 0.75/0.98 and l 0.865 give
                    // 0.5.
                    val brightMask = when {
                        l >= brThresholdHigh -> 0f
                        l >= brThreshold -> {
                            val t = (l - brThreshold) / (brThresholdHigh - brThreshold)
                            1f - t
                        }
                        else -> 1f
                    }

                    // 亮度 0.85 以上逐渐衰减到 0.95 为 0
                    val sharpness = if (l > 0.85f) {
                        ((0.95f - l) / 0.1f).coerceIn(0f, 1f)
                    } else {
                        1f
                    }
                    // 取两者较小值，较弱区域再平方衰减
                    var edgeDecay = min(brightMask, sharpness)
                    // Taking the smaller of the two guards and squaring it when it is below 0.8
                    // steepens the fade near highlights. For example, l 0.865 gives brightMask 0.5
                    // and sharpness 0.85, so edgeDecay = 0.5² = 0.25; at l ≥ 0.95 the strength is
                    // always 0.
                    if (edgeDecay < 0.8f) {
                        edgeDecay *= edgeDecay
                    }

                    // Strength is at most b, i.e. 0.5, so even the full gain is applied at most
                    // halfway.
                    val strength = edgeDecay * b * maskValue

                    // Each channel is scaled by 1 + (gain − 1) × strength, e.g. channel 100 at
                    // gain 1.35 and strength 0.2 becomes 107. Dark channels gain little in
                    // absolute terms because the lift is proportional.
                    val rOut = brightenChannel(gain, strength, r)
                    val gOut = brightenChannel(gain, strength, g)
                    val bOut = brightenChannel(gain, strength, b0)

                    pixels[maskIndex] = (a shl 24) or (rOut shl 16) or (gOut shl 8) or bOut
                }
            }

            // 创建结果图（一次性写入）
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            result.setPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 美白OOM: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 美白异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 单通道增益提亮：channel + channel * (gain - 1) * strength
     */
    private fun brightenChannel(gain: Float, strength: Float, channel: Int): Int {
        val delta = channel * (gain - 1.0f)
        // Truncation drops lifts smaller than one level, e.g. channel 2 with a lift of 0.7 stays
        // 2.
        val value = channel + delta * strength
        return value.toInt().coerceIn(0, 255)
    }

    /**
     * 肤色均匀化
     *
     * 在面部蒙版区域内将各通道向亮度值靠拢，减少肤色差异与偏色
     */
    private fun applySkinToneNormalization(
        bitmap: Bitmap,
        intensity: Float,
        faceMaskData: FaceMaskData?
    ): Bitmap {
        Log.d(TAG, "应用肤色均匀化: intensity=$intensity")

        if (faceMaskData == null) {
            Log.d(TAG, "肤色均匀化: 未检测到人脸，跳过")
            return bitmap
        }

        // Unlike the other skin steps, only Exception is caught here, so an OutOfMemoryError
        // reaches the caller.
        return try {
            // 提取面部区域
            val regionLeft = faceMaskData.left
            val regionRight = faceMaskData.right
            val regionTop = faceMaskData.top
            val regionBottom = faceMaskData.bottom
            val regionWidth = regionRight - regionLeft + 1
            val regionHeight = regionBottom - regionTop + 1

            // 一次性读取区域像素
            val pixels = IntArray(regionWidth * regionHeight)
            bitmap.getPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            // 强度越大，越向灰度靠拢
            val baseFactor = 1f - intensity * 0.15f

            // baseFactor is the share of each channel's distance from luminance that survives at
            // full mask: intensity 1 gives 0.85, and intensity 0 gives 1, which means no change.
            for (y in 0 until regionHeight) {
                for (x in 0 until regionWidth) {
                    val maskIndex = y * regionWidth + x
                    val maskValue = faceMaskData.softMask[maskIndex]

                    // 跳过maskValue接近0的像素
                    if (maskValue < 0.01f) continue

                    // 0xAARRGGBB 格式
                    val pixel = pixels[maskIndex]
                    val a = (pixel ushr 24) and 0xFF
                    val r = (pixel ushr 16) and 0xFF
                    val g = (pixel ushr 8) and 0xFF
                    val b = pixel and 0xFF

                    // 亮度（Rec.709 系数）
                    val luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b
                    // grayFactor interpolates between 1 and baseFactor by the mask value, so the
                    // soft edge fades the effect: mask 0.5 at intensity 1 gives 0.925.
                    val grayFactor = 1f - (1f - baseFactor) * maskValue

                    // All three channels move toward the same luminance, which lowers saturation
                    // and keeps brightness: r 200 with luminance 150 and factor 0.85 becomes 192.
                    pixels[maskIndex] = (a shl 24) or (blendTowards(luminance, grayFactor, r) shl 16) or
                            (blendTowards(luminance, grayFactor, g) shl 8) or blendTowards(luminance, grayFactor, b)
                }
            }

            val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            output.setPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            output
        } catch (e: Exception) {
            Log.e(TAG, "❌ 肤色均匀化异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 向基准值混合：base + (value - base) * factor
     */
    private fun blendTowards(base: Float, factor: Float, value: Int): Int {
        // A factor of 1 returns the value unchanged and 0 returns the base; the result is
        // truncated and then clamped.
        val blended = base + (value - base) * factor
        return blended.toInt().coerceIn(0, 255)
    }

    /**
     * 阴影提亮
     *
     * 在面部蒙版区域内提亮暗部，高光区域不处理
     */
    private fun applyShadowLightening(
        bitmap: Bitmap,
        intensity: Float,
        faceMaskData: FaceMaskData?
    ): Bitmap {
        Log.d(TAG, "应用阴影提亮: intensity=$intensity")

        if (faceMaskData == null) {
            Log.d(TAG, "阴影提亮: 未检测到人脸，跳过")
            return bitmap
        }

        return try {
            // 最大提亮量
            val clampedIntensity = intensity.coerceIn(0f, 1f)
            // At intensity 1, baseRatio is 0.85 and maxLift is 35 × 0.85 ≈ 29.75, the most any
            // channel can rise; intensity 0.5 gives 35 × 0.5 × 0.775 ≈ 13.6.
            val baseRatio = 0.7f + intensity * 0.15f
            val maxLift = 35f * (clampedIntensity * baseRatio)

            // 提取面部区域
            val regionLeft = faceMaskData.left
            val regionRight = faceMaskData.right
            val regionTop = faceMaskData.top
            val regionBottom = faceMaskData.bottom
            val regionWidth = regionRight - regionLeft + 1
            val regionHeight = regionBottom - regionTop + 1

            // 用 IntArray 一次性读取面部区域
            val pixels = IntArray(regionWidth * regionHeight)
            bitmap.getPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            // Pixels at luminance 0.65 or above get no lift because shadowWeight reaches 0 there,
            // so highlightCut only matters between 0.60 and 0.65.
            val yThreshold = 0.65f

            for (y in 0 until regionHeight) {
                for (x in 0 until regionWidth) {
                    val maskIndex = y * regionWidth + x
                    val maskValue = faceMaskData.softMask[maskIndex]
                    if (maskValue < 0.01f) continue

                    val pixel = pixels[maskIndex]
                    val r = (pixel ushr 16) and 0xFF
                    val g = (pixel ushr 8) and 0xFF
                    val b = pixel and 0xFF
                    // Alpha is kept in place as a masked int, not shifted down, so it is ORed back
                    // unchanged.
                    val a = pixel and 0xFF000000.toInt()

                    // 亮度 0~1
                    val lum = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f

                    // 阴影权重：lum 越低越强
                    val shadowWeight = (1f - lum / yThreshold).coerceIn(0f, 1f)

                    // 高光抑制：lum 0.6~0.75 渐进，保护亮区
                    val highlightCut = when {
                        lum > 0.75f -> 0f
                        lum > 0.60f -> (0.75f - lum) / 0.15f
                        else -> 1f
                    }

                    // The squared weight concentrates the lift in the darkest tones. Luminance 0.3
                    // gives shadowWeight ≈ 0.54, squared 0.29, so about 8.6 is added at intensity
                    // 1 and full mask; pure black gets the full maxLift.
                    val delta = shadowWeight * shadowWeight * maxLift * highlightCut * maskValue

                    // The same delta goes to all three channels, so brightness rises while the
                    // channel differences stay the same.
                    pixels[maskIndex] = a or (lightenShadowChannel(delta, r) shl 16) or
                            (lightenShadowChannel(delta, g) shl 8) or lightenShadowChannel(delta, b)
                }
            }

            // 创建结果图（一次性写入）
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            result.setPixels(pixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 阴影提亮OOM: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 阴影提亮异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 单通道加法提亮
     */
    private fun lightenShadowChannel(delta: Float, channel: Int): Int {
        // A flat offset raises every channel equally, and the clamp keeps e.g. 250 + 8.6 at 255.
        val value = channel + delta
        return value.toInt().coerceIn(0, 255)
    }

    /**
     * 眼部增强（全图锐化 + 亮度）
     */
    private fun applyEyeEnhancement(bitmap: Bitmap, parameters: BeautyParameters): Bitmap {
        // Works on the whole image rather than an eye region. Each step replaces result with a new
        // bitmap and recycles the previous intermediate unless it is the input. The caller's
        // bitmap therefore survives, and when both parameters are near zero the input itself is
        // returned.
        var result = bitmap

        // 1. 锐化
        if (parameters.eyeSharpness > 0.01f) {
            val sharpened = applySharpen(result, parameters.eyeSharpness)
            if (sharpened != result && result != bitmap) {
                result.recycle()
            }
            result = sharpened
        }

        // 2. 亮度
        if (parameters.eyeBrightness > 0.01f) {
            val brightened = applyBrightness(result, parameters.eyeBrightness)
            if (brightened != result && result != bitmap) {
                result.recycle()
            }
            result = brightened
        }

        return result
    }

    /**
     * 眉毛增强（全图锐化 + 浓度 + 对比度）
     */
    private fun applyBrowEnhancement(bitmap: Bitmap, parameters: BeautyParameters): Bitmap {
        // Uses the same chaining and recycling rule as the eye version. Sharpness is halved first,
        // and density and contrast both go through applyContrast, so they stack: two passes at 0.5
        // each stretch contrast by 1.4 twice.
        var result = bitmap

        // 1. 锐化
        if (parameters.browSharpness > 0.01f) {
            val sharpened = applySharpen(result, parameters.browSharpness * 0.5f)
            if (sharpened != result && result != bitmap) {
                result.recycle()
            }
            result = sharpened
        }

        // 2. 浓度
        if (parameters.browDensity > 0.01f) {
            val densified = applyContrast(result, parameters.browDensity)
            if (densified != result && result != bitmap) {
                result.recycle()
            }
            result = densified
        }

        // 3. 对比
        if (parameters.browContrast > 0.01f) {
            val contrasted = applyContrast(result, parameters.browContrast)
            if (contrasted != result && result != bitmap) {
                result.recycle()
            }
            result = contrasted
        }

        return result
    }

    /**
     * 嘴唇调色（全图，仅 R>G && R>B && R>100 的像素响应）
     *
     * 公式：newR = r*(1-i) + targetR*i，其他通道同理，再做色相/饱和度调整
     */
    private fun applyLipColorEnhancement(bitmap: Bitmap, parameters: BeautyParameters): Bitmap {
        Log.d(TAG, "应用嘴唇调色: intensity=${parameters.lipColorIntensity}, hue=${parameters.lipColorHue}")

        // Processes every pixel of the image; only the red-dominance test in the loop limits which
        // pixels change.
        val width = bitmap.width
        val height = bitmap.height

        // 一次性读取全图像素
        val srcPixels = IntArray(width * height)
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height)

        val dstPixels = IntArray(srcPixels.size)

        // 默认目标色
        val defaultLipR = 217
        val defaultLipG = 76
        val defaultLipB = 102

        // The target is either the custom color or the default rgb(217, 76, 102).
        val intensity = parameters.lipColorIntensity
        val targetLipColor = if (parameters.useCustomLipColor) {
            parameters.customLipColor
        } else {
            Color.rgb(defaultLipR, defaultLipG, defaultLipB)
        }

        // 分解为目标 RGB
        val targetR = Color.red(targetLipColor)
        val targetG = Color.green(targetLipColor)
        val targetB = Color.blue(targetLipColor)

        for (i in srcPixels.indices) {
            val pixel = srcPixels[i]
            val a = (pixel shr 24) and 0xFF
            var r = (pixel shr 16) and 0xFF
            var g = (pixel shr 8) and 0xFF
            var b = pixel and 0xFF

            // 只有偏红的像素才执行
            val isLipCandidate = r > g && r > b && r > 100

            // Pixels whose red is above 100 and above both green and blue are pulled toward the
            // target by intensity. With the default target at 0.5, (180, 90, 100) becomes (198,
            // 83, 101).
            if (isLipCandidate && intensity > 0.01f) {
                // newR = r * (1 - i) + targetR * i
                r = (r * (1f - intensity) + targetR * intensity).toInt()
                g = (g * (1f - intensity) + targetG * intensity).toInt()
                b = (b * (1f - intensity) + targetB * intensity).toInt()

                // 色相偏移
                if (abs(parameters.lipColorHue) > 0.01f) {
                    // The shifted hue is clamped to 0..360 rather than wrapped, so a hue of 350
                    // shifted by +20 stops at 360.
                    val hsv = FloatArray(3)
                    Color.colorToHSV(Color.rgb(r, g, b), hsv)
                    hsv[0] = (hsv[0] + parameters.lipColorHue).coerceIn(0f, 360f)
                    val newColor = Color.HSVToColor(hsv)
                    r = Color.red(newColor)
                    g = Color.green(newColor)
                    b = Color.blue(newColor)
                }

                // 饱和度调整
                if (abs(parameters.lipSaturation) > 0.01f) {
                    // Saturation is offset by adding, not scaled, and then clamped to 0..1.
                    val hsv = FloatArray(3)
                    Color.colorToHSV(Color.rgb(r, g, b), hsv)
                    hsv[1] = (hsv[1] + parameters.lipSaturation).coerceIn(0f, 1f)
                    val newColor = Color.HSVToColor(hsv)
                    r = Color.red(newColor)
                    g = Color.green(newColor)
                    b = Color.blue(newColor)
                }
            }

            // clamp + 写入 dstPixels
            dstPixels[i] = (a shl 24) or
                    (r.coerceIn(0, 255) shl 16) or
                    (g.coerceIn(0, 255) shl 8) or
                    b.coerceIn(0, 255)
        }

        // The output is a new bitmap of the same size; the input is neither modified nor recycled.
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        result.setPixels(dstPixels, 0, width, 0, 0, width, height)
        return result
    }

    /**
     * 应用锐化效果（ColorMatrix 提高对比度与饱和度）
     */
    private fun applySharpen(bitmap: Bitmap, amount: Float): Bitmap {
        return try {
            // Applies a color filter to every pixel. Amount 1 gives factor 1.5 and offset −64, so
            // channel 200 becomes 236 and 128 stays 128; saturation is then scaled by 1.2.
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
                isAntiAlias = true
            }

            // 以 128 为中心的对比度矩阵
            val sharpenFactor = 1.0f + amount * 0.5f
            val offset = (sharpenFactor - 1.0f) * -128f

            val colorMatrix = ColorMatrix().apply {
                set(floatArrayOf(
                    sharpenFactor, 0f, 0f, 0f, offset,
                    0f, sharpenFactor, 0f, 0f, offset,
                    0f, 0f, sharpenFactor, 0f, offset,
                    0f, 0f, 0f, 1f, 0f
                ))
            }

            val saturation = 1.0f + amount * 0.2f
            val satMatrix = ColorMatrix().apply { setSaturation(saturation) }
            // postConcat applies the saturation matrix after the contrast matrix.
            colorMatrix.postConcat(satMatrix)

            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            // On failure the input is returned instead of a new bitmap, so callers compare
            // references to tell whether a new bitmap exists.
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 锐化OOM: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 锐化异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 应用亮度调整（ColorMatrix，offset = brightness * 20）
     */
    private fun applyBrightness(bitmap: Bitmap, brightness: Float): Bitmap {
        return try {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()

            // Brightness 1 adds 20 to each color channel and leaves alpha untouched.
            val offset = brightness * 20f
            val colorMatrix = ColorMatrix().apply {
                set(floatArrayOf(
                    1f, 0f, 0f, 0f, offset,
                    0f, 1f, 0f, 0f, offset,
                    0f, 0f, 1f, 0f, offset,
                    0f, 0f, 0f, 1f, 0f
                ))
            }

            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 亮度OOM: ${e.message}")
            System.gc()
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 亮度异常: ${e.message}")
            bitmap
        }
    }

    /**
     * 应用对比度调整（ColorMatrix）
     */
    private fun applyContrast(bitmap: Bitmap, contrast: Float): Bitmap {
        return try {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()

            // scaleFactor = 1 + 0.8c and offset = −0.4c × 255 keep the pivot near 128. Contrast 1
            // gives 1.8 and −102, so 128 stays about 128 and 200 maps to 258, which the color
            // filter saturates at 255.
            val scaleFactor = 1.0f + contrast * 0.8f
            val offset = contrast * -0.5f * 0.8f * 255f

            val colorMatrix = ColorMatrix().apply {
                set(floatArrayOf(
                    scaleFactor, 0f, 0f, 0f, offset,
                    0f, scaleFactor, 0f, 0f, offset,
                    0f, 0f, scaleFactor, 0f, offset,
                    0f, 0f, 0f, 1f, 0f
                ))
            }

            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 对比度OOM: ${e.message}")
            System.gc()
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 对比度异常: ${e.message}")
            bitmap
        }
    }

    // ===== 局部增强 =====

    /**
     * 眼部局部增强：对左右眼区域分别锐化/提亮，边缘余弦渐变融合
     */
    internal fun applyEyeEnhancementLocal(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        parameters: BeautyParameters
    ): Bitmap {
        try {
            // Eye bounds are normalized rectangles, and each eye found is grown 1.5× around its
            // center so the cosine fade has room; either eye may be missing. applyEyeEffect writes
            // into the bitmap it gets and returns it, so the caller's bitmap is changed in place
            // and must be mutable. Otherwise the write throws, and the exception is logged and the
            // input returned.
            val landmarks = faceData.landmarks

            val leftEyeBounds = landmarks.leftEyeBounds
            val rightEyeBounds = landmarks.rightEyeBounds

            if (leftEyeBounds == null && rightEyeBounds == null) {
                Log.w(TAG, "❌ 没有检测到眼睛关键点")
                return bitmap
            }

            var result = bitmap

            // 增强左眼
            if (leftEyeBounds != null) {
                val leftEyeRect = convertToPixelRect(leftEyeBounds, imageWidth, imageHeight, 1.5f)
                result = applyEyeEffect(
                    result,
                    leftEyeRect,
                    parameters.eyeSharpness,
                    parameters.eyeBrightness
                )
            }

            // 增强右眼
            if (rightEyeBounds != null) {
                val rightEyeRect = convertToPixelRect(rightEyeBounds, imageWidth, imageHeight, 1.5f)
                val eyeResult = applyEyeEffect(
                    result,
                    rightEyeRect,
                    parameters.eyeSharpness,
                    parameters.eyeBrightness
                )
                if (eyeResult != result) {
                    result = eyeResult
                }
            }

            return result
        } catch (e: Exception) {
            Log.e(TAG, "❌ 眼部增强失败: ${e.message}")
            return bitmap
        }
    }

    /**
     * 应用眼部效果
     *
     * 1. 锐化：原图 + 系数 * (原图 - 缩放模糊图)
     * 2. 亮度：按 2^brightness 增益
     * 3. 亮度较高时再提升饱和度
     * 4. 余弦空间权重与原区域融合，直接写回原图
     */
    private fun applyEyeEffect(
        bitmap: Bitmap,
        region: Rect,
        sharpness: Float,
        brightness: Float
    ): Bitmap {
        // An empty region, possible after clamping at an image edge, leaves the bitmap untouched.
        if (region.width() <= 0 || region.height() <= 0) {
            return bitmap
        }

        // originalRegion is a snapshot of the eye area taken before any change, and the final
        // blend compares against it; enhanced is a mutable working copy that each step replaces.
        val originalRegion = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height())
        var enhanced = originalRegion.copy(Bitmap.Config.ARGB_8888, true)

        // 1. 锐化
        if (sharpness > 0.01f) {
            // 创建模糊版本用于锐化
            val blurScale = 0.25f
            // Scaling to a quarter and back gives a cheap blur. Sharpening then adds s × (original
            // − blur), so at sharpness 1 (s 1.5) a pixel 20 above its blurred neighborhood rises a
            // further 30.
            val blurWidth = (region.width() * blurScale).toInt().coerceAtLeast(1)
            val blurHeight = (region.height() * blurScale).toInt().coerceAtLeast(1)
            val blurredSmall = Bitmap.createScaledBitmap(enhanced, blurWidth, blurHeight, true)
            val blurredFull = Bitmap.createScaledBitmap(blurredSmall, region.width(), region.height(), true)
            blurredSmall.recycle()

            // 一次性读取像素
            val pixels = IntArray(region.width() * region.height())
            val blurredPixels = IntArray(region.width() * region.height())
            enhanced.getPixels(pixels, 0, region.width(), 0, 0, region.width(), region.height())
            blurredFull.getPixels(blurredPixels, 0, region.width(), 0, 0, region.width(), region.height())
            blurredFull.recycle()

            // 原图 + 系数 * (原图 - 模糊图)
            val s = sharpness * 1.5f
            val sharpenedPixels = IntArray(pixels.size)

            for (i in pixels.indices) {
                val pixel = pixels[i]
                val blurred = blurredPixels[i]

                val origR = (pixel shr 16) and 0xFF
                val origG = (pixel shr 8) and 0xFF
                val origB = pixel and 0xFF
                val blurR = (blurred shr 16) and 0xFF
                val blurG = (blurred shr 8) and 0xFF
                val blurB = blurred and 0xFF

                val newR = (origR + s * (origR - blurR)).toInt().coerceIn(0, 255)
                val newG = (origG + s * (origG - blurG)).toInt().coerceIn(0, 255)
                val newB = (origB + s * (origB - blurB)).toInt().coerceIn(0, 255)

                val a = (pixel shr 24) and 0xFF
                sharpenedPixels[i] = (a shl 24) or (newR shl 16) or (newG shl 8) or newB
            }

            val sharpenedBitmap = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888)
            sharpenedBitmap.setPixels(sharpenedPixels, 0, region.width(), 0, 0, region.width(), region.height())
            // Each replaced working bitmap is recycled, but never originalRegion, which the blend
            // still needs.
            if (enhanced != originalRegion) {
                enhanced.recycle()
            }
            enhanced = sharpenedBitmap
        }

        // 2. 亮度
        if (brightness > 0.01f) {
            // Gain is 2^brightness with brightness clamped to 0..1, so it runs from 1 to 2;
            // brightness 0.5 gives about 1.41 and turns channel 100 into 141.
            val bFactor = 2.0f.pow(brightness.coerceIn(0f, 1f) * 1.0f)
            val b = bFactor.coerceIn(1f, 2.5f)  // 亮度上限 2.5x

            val pixels = IntArray(region.width() * region.height())
            enhanced.getPixels(pixels, 0, region.width(), 0, 0, region.width(), region.height())

            for (i in pixels.indices) {
                val p = pixels[i]
                val a = (p shr 24) and 0xFF
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val bl = p and 0xFF

                // 亮度倍数 + clamp
                fun bright(c: Int): Int {
                    return (c * b).toInt().coerceIn(0, 255)
                }

                pixels[i] = (a shl 24) or (bright(r) shl 16) or (bright(g) shl 8) or bright(bl)
            }

            val brightenedBitmap = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888)
            brightenedBitmap.setPixels(pixels, 0, region.width(), 0, 0, region.width(), region.height())
            if (enhanced != originalRegion) {
                enhanced.recycle()
            }
            enhanced = brightenedBitmap

            // 3. 亮度较高时再提升饱和度
            if (brightness > 0.13f) {
                // Above brightness 0.13, each channel's distance from the pixel's RGB mean is
                // scaled by 1 + 0.15 × brightness (e.g. 1.06 at 0.4), raising saturation slightly
                // along with the gain.
                val liftValue = brightness * 0.15f
                val saturationScale = 1f + liftValue
                val readPixels = IntArray(enhanced.width * enhanced.height)
                enhanced.getPixels(readPixels, 0, enhanced.width, 0, 0, enhanced.width, enhanced.height)
                for (i in readPixels.indices) {
                    val px = readPixels[i]
                    val a = (px shr 24) and 0xFF
                    val rG = (px shr 16) and 0xFF
                    val gG = (px shr 8) and 0xFF
                    val bG = px and 0xFF
                    // 以三通道均值为中心放大差值
                    val mean = (rG + gG + bG).toFloat() / 3f
                    val rA = (mean + ((rG - mean) * saturationScale)).toInt().coerceIn(0, 255)
                    val gA = (mean + ((gG - mean) * saturationScale)).toInt().coerceIn(0, 255)
                    val bA = (mean + ((bG - mean) * saturationScale)).toInt().coerceIn(0, 255)
                    readPixels[i] = (a shl 24) or (rA shl 16) or (gA shl 8) or bA
                }
                val finalBitmap = Bitmap.createBitmap(enhanced.width, enhanced.height, Bitmap.Config.ARGB_8888)
                finalBitmap.setPixels(readPixels, 0, enhanced.width, 0, 0, enhanced.width, enhanced.height)
                if (enhanced != originalRegion) enhanced.recycle()
                enhanced = finalBitmap
            }
        }

        // 4. 余弦空间权重融合
        val width = region.width()
        val height = region.height()
        // Distances are normalized by the half sizes, so the weight follows an ellipse inscribed
        // in the region: 1 at the center, 0.5 halfway out, and 0 at or beyond the ellipse, where
        // the corners keep the original pixel.
        val centerX = width / 2.0f
        val centerY = height / 2.0f

        val brightenedPixels = IntArray(width * height)
        enhanced.getPixels(brightenedPixels, 0, width, 0, 0, width, height)

        val originalPixels = IntArray(width * height)
        originalRegion.getPixels(originalPixels, 0, width, 0, 0, width, height)

        val blendedPixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val dx = (x - centerX) / centerX
                val dy = (y - centerY) / centerY
                val dist = sqrt(dx * dx + dy * dy).coerceIn(0f, 1f)

                // 余弦曲线：中心 1.0，边缘 0
                val cosWeight = (cos(dist * Math.PI.toFloat()) + 1f) * 0.5f
                val edgeWeight = cosWeight.coerceIn(0f, 1f)
                val origWeight = 1f - edgeWeight

                val idx = y * width + x
                val brighterPixel = brightenedPixels[idx]
                val origPixel = originalPixels[idx]

                // This local mixChannel hides the class method of the same name and takes its
                // weights from the enclosing loop.
                fun mixChannel(bright: Int, orig: Int): Int {
                    return (bright * edgeWeight + orig * origWeight).toInt().coerceIn(0, 255)
                }

                val aO = (origPixel shr 24) and 0xFF
                val rO = mixChannel((brighterPixel shr 16) and 0xFF, (origPixel shr 16) and 0xFF)
                val gO = mixChannel((brighterPixel shr 8) and 0xFF, (origPixel shr 8) and 0xFF)
                val bO = mixChannel(brighterPixel and 0xFF, origPixel and 0xFF)

                blendedPixels[idx] = (aO shl 24) or (rO shl 16) or (gO shl 8) or bO
            }
        }

        // The blend is written straight into the caller's bitmap at the region offset, and then
        // both temporary bitmaps are freed.
        bitmap.setPixels(blendedPixels, 0, width, region.left, region.top, width, height)
        if (enhanced != originalRegion) {
            enhanced.recycle()
        }
        originalRegion.recycle()

        return bitmap
    }

    /**
     * 眉毛局部增强：左右眉分别处理
     */
    internal fun applyBrowEnhancementLocal(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        parameters: BeautyParameters
    ): Bitmap {
        try {
            // An eyebrow needs at least two points to form a band. The band pass writes into the
            // bitmap it receives and returns it, so both eyebrows end up in the input bitmap.
            val landmarks = faceData.landmarks

            val leftEyebrow = landmarks.leftEyebrow
            val rightEyebrow = landmarks.rightEyebrow

            if (leftEyebrow.isNullOrEmpty() && rightEyebrow.isNullOrEmpty()) {
                Log.w(TAG, "❌ 没有检测到眉毛关键点")
                return bitmap
            }

            var result = bitmap

            // 左眉（Band mask）
            if (!leftEyebrow.isNullOrEmpty() && leftEyebrow.size > 1) {
                result = applyBrowEffectWithBandMask(
                    result,
                    leftEyebrow,
                    imageWidth,
                    imageHeight,
                    parameters.browSharpness,
                    parameters.browDensity,
                    parameters.browContrast
                )
            }

            // 右眉
            if (!rightEyebrow.isNullOrEmpty() && rightEyebrow.size > 1) {
                val rightResult = applyBrowEffectWithBandMask(
                    result,
                    rightEyebrow,
                    imageWidth,
                    imageHeight,
                    parameters.browSharpness,
                    parameters.browDensity,
                    parameters.browContrast
                )
                if (rightResult != result) {
                    result = rightResult
                }
            }

            return result
        } catch (e: Exception) {
            Log.e(TAG, "❌ 眉毛增强失败: ${e.message}")
            return bitmap
        }
    }

    /**
     * 应用眉毛效果（带状蒙版）
     *
     * 在眉毛包围区域内依次锐化、加深、增强对比，
     * 再按 X 方向 smoothstep 与 Y 方向距离权重与原图融合
     */
    private fun applyBrowEffectWithBandMask(
        bitmap: Bitmap,
        browPoints: List<PointF>,
        imageWidth: Float,
        imageHeight: Float,
        sharpness: Float,
        density: Float,
        contrast: Float
    ): Bitmap {
        // Returns at once when all three effects are near zero, so no pixels are read.
        if (sharpness < 0.01f && density < 0.01f && contrast < 0.01f) {
            return bitmap
        }

        // Landmarks are scaled from normalized to pixel units here, and the band is centered on
        // the vertical midpoint of the points.
        val minX = browPoints.minOf { it.x } * imageWidth
        val maxX = browPoints.maxOf { it.x } * imageWidth
        val minY = browPoints.minOf { it.y } * imageHeight
        val maxY = browPoints.maxOf { it.y } * imageHeight

        val centerYDraw = (minY + maxY) / 2f
        val browLength = (maxX - minX).coerceAtLeast(20f)

        // browLength is floored at 20 px. The band's half height is 35% of the length, kept within
        // 15..50 px, and each end is padded by 12%: a 100 px brow gives half height 35 and padding
        // 12, for a band about 125 × 71 px.
        val halfHeight = browLength * 0.35f
        val clampedHalfHeight = halfHeight.coerceIn(15f, 50f)

        val expandRatio = 0.12f
        val endPadding = browLength * expandRatio

        val regionLeftDraw = (minX - endPadding).toInt().coerceAtLeast(0)
        val regionTopDraw = (centerYDraw - clampedHalfHeight).toInt().coerceAtLeast(0)
        val regionRightDraw = (maxX + endPadding).toInt().coerceAtMost(bitmap.width - 1)
        val regionBottomDraw = (centerYDraw + clampedHalfHeight).toInt().coerceAtMost(bitmap.height - 1)

        val regionWidth = regionRightDraw - regionLeftDraw + 1
        val regionHeight = regionBottomDraw - regionTopDraw + 1

        // A band only one pixel wide or tall is skipped.
        if (regionWidth <= 1 || regionHeight <= 1) return bitmap

        // 一次性读取像素到 origPixels
        val origPixels = IntArray(regionWidth * regionHeight)
        // origPixels stays untouched as the reference for the final blend, while pixelsOut
        // collects the effects.
        bitmap.getPixels(origPixels, 0, regionWidth, regionLeftDraw, regionTopDraw, regionWidth, regionHeight)

        // 在 IntArray 上应用变换，最后一次性 setPixels
        var pixelsOut = origPixels.copyOf()

        // 锐化：缩小再放大得到模糊图，原图与模糊图做差
        if (sharpness > 0.01f) {
            // The working pixels are wrapped in a temporary bitmap only so the platform scaler can
            // make the quarter-size-and-back blur; s = 1.5 × sharpness, as in the eye path.
            val readBitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888)
            readBitmap.setPixels(pixelsOut, 0, regionWidth, 0, 0, regionWidth, regionHeight)

            val downscale = 0.25f
            val tmpWidth = (regionWidth * downscale).toInt().coerceAtLeast(1)
            val tmpHeight = (regionHeight * downscale).toInt().coerceAtLeast(1)
            val small = Bitmap.createScaledBitmap(readBitmap, tmpWidth, tmpHeight, true)
            readBitmap.recycle()
            val up = Bitmap.createScaledBitmap(small, regionWidth, regionHeight, true)
            small.recycle()

            val readPixels = IntArray(regionWidth * regionHeight)
            up.getPixels(readPixels, 0, regionWidth, 0, 0, regionWidth, regionHeight)
            up.recycle()

            val baseSharp = 1.5f
            val s = sharpness * baseSharp
            val sharpenedPixels = IntArray(origPixels.size)

            // Sharpening reads origPixels, which still equals pixelsOut here because sharpening is
            // the first effect.
            for (i in origPixels.indices) {
                val orig = origPixels[i]
                val blurred = readPixels[i]

                val r = (orig shr 16 and 0xFF) + s * ((orig shr 16 and 0xFF) - (blurred shr 16 and 0xFF))
                val g = (orig shr 8 and 0xFF) + s * ((orig shr 8 and 0xFF) - (blurred shr 8 and 0xFF))
                val b = (orig and 0xFF) + s * ((orig and 0xFF) - (blurred and 0xFF))

                val a = (orig shr 24 and 0xFF) shl 24
                val rr = (r.toInt().coerceIn(0,255)) shl 16
                val gg = (g.toInt().coerceIn(0,255)) shl 8
                val bb = b.toInt().coerceIn(0,255)
                sharpenedPixels[i] = a or rr or gg or bb
            }
            pixelsOut = sharpenedPixels
        }

        // 浓度：越暗的像素加深越多
        if (density > 0.01f) {
            // Density darkens each pixel by a factor that depends on how dark it already is
            // (Rec.601 luma). At density 1, luma 0.2 gives 1 − 0.75 × 0.64 = 0.52, while white
            // keeps a factor of 1, so light pixels change least.
            for (index in pixelsOut.indices) {
                val pixel = pixelsOut[index]
                val a = pixel ushr 24 and 0xFF
                val r = pixel ushr 16 and 0xFF
                val g = pixel ushr 8 and 0xFF
                val b = pixel and 0xFF

                val l = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
                val shade = 1f - l

                val weight = 1f - (0.75f * density) * (shade * shade)
                val rr = (r * weight).toInt().coerceIn(0, 255)
                val gg = (g * weight).toInt().coerceIn(0, 255)
                val bb = (b * weight).toInt().coerceIn(0, 255)

                pixelsOut[index] = (a shl 24) or (rr shl 16) or (gg shl 8) or bb  // A 不变
            }
        }

        // 对比
        if (contrast > 0.01f) {
            // k runs from 1 to 1.45 and the offset keeps 127.5 fixed. At contrast 1 the offset is
            // about −57, so 200 becomes 232 and 50 becomes 15.
            val k = 1f + contrast.coerceIn(0f, 1f) * 0.45f
            val offset = -(k - 1f) * 0.5f * 255f
            for (index in pixelsOut.indices) {
                val pixel = pixelsOut[index]
                val a = pixel ushr 24 and 0xFF
                val r = ((pixel ushr 16 and 0xFF) * k + offset).toInt().coerceIn(0, 255)
                val g = ((pixel ushr 8 and 0xFF) * k + offset).toInt().coerceIn(0, 255)
                val b = ((pixel and 0xFF) * k + offset).toInt().coerceIn(0, 255)
                pixelsOut[index] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        // 按权重混合原图与处理结果
        fun blendChannel(invWeight: Float, weight: Float, orig: Int, proc: Int): Int {
            // The weights sum to 1, so this is a plain mix, truncated toward zero.
            return (orig * invWeight + proc * weight).toInt().coerceIn(0, 255)
        }

        // 空间权重：X 方向 smoothstep 去头尾 + Y 方向距离平滑
        val feather = (regionWidth * 0.18f).coerceAtLeast(6f)
        // feather is 18% of the band width and at least 6 px, and within it the X weight ramps by
        // smoothstep 3t² − 2t³. In a 125 px band feather is 22.5, so a pixel about 11 px from an
        // end has t ≈ 0.5 and weight ≈ 0.5.
        val blended = IntArray(origPixels.size)

        for (yLocal in 0 until regionHeight) {
            val yPixel = regionTopDraw + yLocal
            val distY = abs(yPixel - centerYDraw)
            // yWeight is 1 − (d/h)², which is 1 on the center line and 0 at the half height; at d
            // = 17.5 of 35 it is 0.75. The final weight multiplies the X and Y weights.
            val yWeight = (1f - (distY / clampedHalfHeight).let { it * it }).coerceIn(0f, 1f)

            for (xLocal in 0 until regionWidth) {
                val distToEdgeX = when {
                    xLocal < feather -> xLocal / feather
                    xLocal > (regionWidth - 1) - feather -> ((regionWidth - 1) - xLocal) / feather
                    else -> 1f
                }

                val smoothX = distToEdgeX * distToEdgeX * (3f - 2f * distToEdgeX)
                val weight = (smoothX * yWeight).coerceIn(0f, 1f)
                val invWeight = 1f - weight

                val idx = yLocal * regionWidth + xLocal
                val orig = origPixels[idx]
                val proc = pixelsOut[idx]

                val a = orig ushr 24 and 0xFF
                val r = blendChannel(invWeight, weight, orig ushr 16 and 0xFF, proc ushr 16 and 0xFF)
                val g = blendChannel(invWeight, weight, orig ushr 8 and 0xFF, proc ushr 8 and 0xFF)
                val b = blendChannel(invWeight, weight, orig and 0xFF, proc and 0xFF)

                blended[idx] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        // Written into the input bitmap, which must be mutable, and the same object is returned.
        bitmap.setPixels(blended, 0, regionWidth, regionLeftDraw, regionTopDraw, regionWidth, regionHeight)
        return bitmap
    }

    /**
     * 嘴唇局部调色：在嘴唇区域内按轮廓蒙版混合目标颜色
     */
    internal fun applyLipColorEnhancementLocal(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        parameters: BeautyParameters
    ): Bitmap {
        // 如果强度、色相和饱和度都为默认值，直接返回
        if (parameters.lipColorIntensity < 0.01f &&
            abs(parameters.lipColorHue) < 0.01f &&
            abs(parameters.lipSaturation) < 0.01f) {
            return bitmap
        }

        Log.d(TAG, "💋 应用嘴唇调色: intensity=${parameters.lipColorIntensity}")

        return try {
            // Lip bounds are grown 10% around their center, and the mask is drawn from the
            // outer-lip contour in the region's local coordinates. A null mask (no contour) makes
            // applyLipColorOptimized return the input.
            val landmarks = faceData.landmarks
            val lipsBounds = landmarks.lipsBounds

            if (lipsBounds == null) {
                Log.w(TAG, "❌ 没有检测到嘴唇关键点")
                return bitmap
            }

            val region = convertToPixelRect(lipsBounds, imageWidth, imageHeight, 1.1f)
            // 只创建嘴唇区域尺寸的蒙版
            val mask = createSmallLipMask(faceData.landmarks.outerLips, region, imageWidth, imageHeight)

            // Changes the input bitmap in place and returns it.
            applyLipColorOptimized(bitmap, region, mask, parameters)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 嘴唇处理内存不足: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 嘴唇处理失败: ${e.message}")
            bitmap
        }
    }

    /**
     * 将归一化坐标转换为像素矩形
     *
     * @param normalizedRect 归一化坐标 (0-1)
     * @param imageWidth 图片宽度
     * @param imageHeight 图片高度
     * @param expandFactor 膨胀系数（扩大区域方便羽化）
     */
    private fun convertToPixelRect(
        normalizedRect: RectF,
        imageWidth: Float,
        imageHeight: Float,
        expandFactor: Float = 1.0f
    ): Rect {
        // 中心点和宽高
        val centerX = (normalizedRect.left + normalizedRect.right) / 2 * imageWidth
        // Expansion scales the width and height around the center, and each edge is clamped to the
        // last pixel index. For example, (0.4, 0.3)–(0.5, 0.35) on a 1000 × 800 image with factor
        // 1.5 gives center (450, 260), size 150 × 60 and Rect(375, 230, 525, 290).
        val centerY = (normalizedRect.top + normalizedRect.bottom) / 2 * imageHeight
        val widthPx = (normalizedRect.right - normalizedRect.left) * imageWidth * expandFactor
        val heightPx = (normalizedRect.bottom - normalizedRect.top) * imageHeight * expandFactor

        val left = (centerX - widthPx / 2).toInt().coerceIn(0, imageWidth.toInt() - 1)
        val top = (centerY - heightPx / 2).toInt().coerceIn(0, imageHeight.toInt() - 1)
        val right = (centerX + widthPx / 2).toInt().coerceIn(0, imageWidth.toInt() - 1)
        val bottom = (centerY + heightPx / 2).toInt().coerceIn(0, imageHeight.toInt() - 1)

        // Rect width is right − left, so the clamped right column itself falls outside the region,
        // and a rectangle clamped flat against an edge has zero size, which the callers check.
        return Rect(left, top, right, bottom)
    }

    /**
     * 辅助方法：应用局部锐化/亮度/对比效果
     *
     * 1. 提取目标区域
     * 2. 在区域内应用所有增强效果
     * 3. 四边羽化后绘制回原图副本
     */
    private fun applyLocalEnhancement(
        bitmap: Bitmap,
        region: Rect,
        sharpness: Float = 0f,
        brightness: Float = 0f,
        contrast: Float = 0f
    ): Bitmap {
        Log.d(TAG, "局部增强: region=$region, sharpness=$sharpness, brightness=$brightness, contrast=$contrast")

        // 验证区域有效性
        if (region.width() <= 0 || region.height() <= 0) {
            Log.w(TAG, "区域尺寸无效，跳过")
            return bitmap
        }

        // 提取目标区域进行处理
        val originalRegion = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height())
        // enhanced starts as the extracted region, and each effect returns a new bitmap or, on
        // failure, the one it was given.
        var enhanced = originalRegion

        // 应用效果（仅区域内）
        if (sharpness > 0.01f) {
            enhanced = applySharpen(enhanced, sharpness)
        }
        if (brightness > 0.01f) {
            enhanced = applyBrightness(enhanced, brightness)
        }
        if (contrast > 0.01f) {
            enhanced = applyContrast(enhanced, contrast)
        }

        // 合并回原图
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // The result is a fresh copy of the whole input, and the input itself is not modified.
        val canvas = Canvas(result)

        val regionWidth = region.width().toFloat()
        val regionHeight = region.height().toFloat()

        // 羽化宽度取区域短边的 22%
        val fadeSize = min(regionWidth, regionHeight) * 0.22f

        // 在区域bitmap上应用4方向羽化
        val featheredRegion = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888)
        // fadeSize is 22% of the shorter side, e.g. 22 px for a 100 × 150 region.
        val featherCanvas = Canvas(featheredRegion)

        // 先绘制区域bitmap
        featherCanvas.drawBitmap(enhanced, 0f, 0f, null)

        // 应用上边羽化（从透明到不透明）
        val featherPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // DST_IN keeps the destination pixels and multiplies their alpha by the gradient's
            // alpha, so each edge strip fades the region from transparent at the border to opaque
            // fadeSize inward; corners are covered by two strips and fade faster.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        featherPaint.shader = LinearGradient(
            0f, 0f, 0f, fadeSize,
            Color.TRANSPARENT, Color.WHITE,
            Shader.TileMode.CLAMP
        )
        featherCanvas.drawRect(0f, 0f, regionWidth, fadeSize, featherPaint)

        // 应用下边羽化
        featherPaint.shader = LinearGradient(
            0f, regionHeight - fadeSize, 0f, regionHeight,
            Color.WHITE, Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )
        featherCanvas.drawRect(0f, regionHeight - fadeSize, regionWidth, regionHeight, featherPaint)

        // 应用左边羽化
        featherPaint.shader = LinearGradient(
            0f, 0f, fadeSize, 0f,
            Color.TRANSPARENT, Color.WHITE,
            Shader.TileMode.CLAMP
        )
        featherCanvas.drawRect(0f, 0f, fadeSize, regionHeight, featherPaint)

        // 应用右边羽化
        featherPaint.shader = LinearGradient(
            regionWidth - fadeSize, 0f, regionWidth, 0f,
            Color.WHITE, Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )
        featherCanvas.drawRect(regionWidth - fadeSize, 0f, regionWidth, regionHeight, featherPaint)

        // 将羽化后的区域绘制回主画布
        canvas.drawBitmap(featheredRegion, region.left.toFloat(), region.top.toFloat(), null)
        // The feathered region was drawn over the copy with default source-over blending, so its
        // faded edges mix with the unchanged pixels beneath.
        featheredRegion.recycle()

        if (enhanced != originalRegion) {
            enhanced.recycle()
        }
        originalRegion.recycle()

        return result
    }

    /**
     * 创建嘴唇遮罩（原图尺寸）
     */
    private fun createLipMask(lipPoints: List<PointF>?, imageWidth: Float, imageHeight: Float): Bitmap? {
        // Returns null for a missing or empty point list. Otherwise it fills the lip polygon into
        // a full-image ALPHA_8 mask, so its size matches the image rather than any region.
        if (lipPoints == null || lipPoints.isEmpty()) return null

        val maskBitmap = Bitmap.createBitmap(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ALPHA_8)
        val canvas = Canvas(maskBitmap)
        val path = Path()

        val first = lipPoints.first()
        path.moveTo(first.x * imageWidth, first.y * imageHeight)
        for (i in 1 until lipPoints.size) {
            val point = lipPoints[i]
            path.lineTo(point.x * imageWidth, point.y * imageHeight)
        }
        path.close()

        val paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawPath(path, paint)

        return maskBitmap
    }

    /**
     * 应用嘴唇颜色遮罩
     *
     * 在原图副本上以 SRC_ATOP 模式绘制目标颜色的遮罩
     */
    private fun applyLipColorWithMask(
        bitmap: Bitmap,
        region: Rect,
        mask: Bitmap?,
        parameters: BeautyParameters
    ): Bitmap {
        // Returns the input when there is no mask or the intensity is near zero; in that case the
        // mask is not recycled.
        if (mask == null || parameters.lipColorIntensity < 0.01f) return bitmap

        try {
            // Draws onto a copy of the whole input, and the mask is recycled after drawing, so the
            // caller must not use it again.
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)

            val colorPaint = Paint(Paint.ANTI_ALIAS_FLAG)

            val targetColor = if (parameters.useCustomLipColor) {
                parameters.customLipColor
            } else {
                // 默认粉红色
                Color.rgb(217, 76, 102)
            }

            // 饱和度调整
            val colorMatrix = ColorMatrix().apply {
                // setSaturation takes a scale where 1 means unchanged, so lipSaturation acts as an
                // offset from 1.
                setSaturation(parameters.lipSaturation + 1f)
            }
            val colorFilter = ColorMatrixColorFilter(colorMatrix)

            colorPaint.colorFilter = colorFilter

            colorPaint.alpha = (255 * parameters.lipColorIntensity).toInt()
            colorPaint.color = targetColor

            // SRC_ATOP：颜色只在已有内容上渲染
            colorPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)

            canvas.drawBitmap(mask, 0f, 0f, colorPaint)

            mask.recycle()
            return result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 嘴唇处理内存不足: ${e.message}")
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 嘴唇处理失败: ${e.message}")
            return bitmap
        }
    }

    /**
     * 创建嘴唇区域尺寸的遮罩（坐标转换为区域局部坐标）
     */
    private fun createSmallLipMask(
        lipPoints: List<PointF>?,
        region: Rect,
        imageWidth: Float,
        imageHeight: Float
    ): Bitmap? {
        // Returns null when there are no points or the region is empty.
        if (lipPoints == null || lipPoints.isEmpty()) return null

        val width = region.width()
        val height = region.height()
        if (width <= 0 || height <= 0) return null

        // 只创建 region 尺寸的 bitmap
        val maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(maskBitmap)
        val path = Path()

        // 转换坐标: 全图坐标 -> region 局部坐标
        val first = lipPoints.first()
        // Points are moved into region coordinates and clamped to its edges, so any part of the
        // contour outside the region is flattened onto the border rather than cut off.
        val x1 = ((first.x * imageWidth) - region.left).coerceIn(0f, width.toFloat())
        val y1 = ((first.y * imageHeight) - region.top).coerceIn(0f, height.toFloat())
        path.moveTo(x1, y1)

        for (i in 1 until lipPoints.size) {
            val point = lipPoints[i]
            val x = ((point.x * imageWidth) - region.left).coerceIn(0f, width.toFloat())
            val y = ((point.y * imageHeight) - region.top).coerceIn(0f, height.toFloat())
            path.lineTo(x, y)
        }
        path.close()

        val paint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawPath(path, paint)

        return maskBitmap
    }

    /**
     * 嘴唇调色（逐像素）
     *
     * 1. 按蒙版值 * 强度计算混合权重
     * 2. 默认色：增红减绿后按平均灰度调整饱和度；自定义色：在 HSV 空间向目标色混合
     * 3. 可选色相偏移
     * 4. 与原像素按权重混合后写回原图
     */
    private fun applyLipColorOptimized(
        bitmap: Bitmap,
        region: Rect,
        mask: Bitmap?,
        parameters: BeautyParameters
    ): Bitmap {
        // A null mask returns the input. Otherwise the mask is recycled on every path below,
        // failures included, so callers must not use it afterwards.
        if (mask == null) return bitmap

        return try {
            val width = region.width()
            val height = region.height()
            if (width <= 0 || height <= 0) {
                mask.recycle()
                return bitmap
            }

            // 一次性读取像素
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, region.left, region.top, width, height)

            // 一次性读取 mask 像素（尺寸不一致时先缩放）
            val maskPixels = IntArray(width * height)
            // The mask is scaled to the region when the sizes differ; a mask from
            // createSmallLipMask already has the region's size.
            val maskBitmap = if (mask.width != width || mask.height != height) {
                Bitmap.createScaledBitmap(mask, width, height, true)
            } else {
                mask
            }
            maskBitmap.getPixels(maskPixels, 0, width, 0, 0, width, height)
            if (maskBitmap != mask) {
                maskBitmap.recycle()
            }
            mask.recycle()

            val intensity = parameters.lipColorIntensity.coerceIn(0f, 1f)
            // Strength is the clamped intensity and drives both the mix weight and the boost on
            // the default-color path.
            val strength = intensity

            val useCustom = parameters.useCustomLipColor
            val targetLipColor = parameters.customLipColor
            val hue = parameters.lipColorHue
            val saturation = parameters.lipSaturation
            // When only hue or saturation is set, the fallback weight below still lets the change
            // show at zero intensity.
            val isCustomHueNeeded = abs(hue) > 0.01f || abs(saturation) > 0.01f

            val result = IntArray(pixels.size)
            val tmp = FloatArray(3)  // HSV 缓存

            for (i in pixels.indices) {
                val pixel = pixels[i]
                // The mask was drawn white on a transparent bitmap, so the alpha channel carries
                // the antialiased coverage from 0 to 255 (unpremultiplied red is 255 wherever any
                // coverage exists).
                val maskAlpha = (maskPixels[i] ushr 24) and 0xFF  // 从 Alpha 通道读入蒙版
                val maskFactor = maskAlpha / 255f
                // With full coverage and intensity 0.6 the weight is 0.6. At intensity 0 with a
                // hue or saturation change, the weight falls back to the mask value so the shift
                // still shows. Weights below 0.004, about 1/255, leave the pixel as it is.
                val finalWeight = (maskFactor * strength).coerceIn(0f, 1f)
                // 需要色相/饱和度调整而强度过低时，直接用蒙版值作为权重
                val effectWeight = if (finalWeight >= 0.004f || !isCustomHueNeeded) finalWeight else maskFactor

                if (effectWeight < 0.004f) {
                    // 透明区域 → 直接原样
                    result[i] = pixel
                    continue
                }

                val alpha = (pixel ushr 24) and 0xFF
                var r = (pixel ushr 16) and 0xFF
                var g = (pixel ushr 8) and 0xFF
                var b = pixel and 0xFF

                var newR: Int
                var newG: Int
                var newB: Int

                if (!useCustom) {
                    // 默认色：增红减绿，再调整饱和度
                    val satFactor = (0.2f * strength + 1.0f + saturation).coerceAtLeast(0f)
                    val colorStage2R = (r * (1.0f + 0.45f * strength)).toInt().coerceIn(0, 255)
                    val colorStage2G = (g * (1.0f - 0.06f * strength)).toInt().coerceIn(0, 255)
                    // 以三通道平均值为灰度中心
                    val gray = (colorStage2R + colorStage2G + b) / 3f
                    val colorStage3R = gray + (colorStage2R - gray) * satFactor
                    val colorStage3G = gray + (colorStage2G - gray) * satFactor
                    val colorStage3B = gray + (b - gray) * satFactor
                    newR = colorStage3R.toInt().coerceIn(0, 255)
                    newG = colorStage3G.toInt().coerceIn(0, 255)
                    newB = colorStage3B.toInt().coerceIn(0, 255)
                } else {
                    // 自定义颜色：在 HSV 空间向目标色混合
                    Color.colorToHSV(targetLipColor, tmp)
                    // tmp is reused: after the second colorToHSV it holds the pixel's own H, S and
                    // V, and V passes through the blend unchanged.
                    val targetH = tmp[0]
                    val targetS = tmp[1]

                    Color.colorToHSV(Color.rgb(r, g, b), tmp)
                    var h = tmp[0]; var s = tmp[1]

                    // 色相差规整到 [-180, 180)
                    val hDelta = (targetH - h + 540f) % 360f - 180f

                    // hDelta takes the short way around the hue circle: target 350 and pixel 10
                    // give (350 − 10 + 540) mod 360 − 180 = −20, so the hue moves toward 350
                    // through 0. Saturation moves toward the target by the weight, then
                    // lipSaturation is added and the result clamped.
                    h = (h + hDelta * effectWeight + 360f) % 360f
                    s = (s + (targetS - s) * effectWeight + saturation).coerceIn(0f, 1f)

                    // 转成 RGB
                    val blended = Color.HSVToColor(floatArrayOf(h, s, tmp[2]))
                    newR = (blended ushr 16) and 0xFF
                    newG = (blended ushr 8) and 0xFF
                    newB = blended and 0xFF
                }

                // 色相偏移
                var finalR = newR; var finalG = newG; var finalB = newB
                // The hue offset is applied after the color change and wrapped with +360 mod 360,
                // which keeps results in 0..360 for any offset of −360 or more.
                if (abs(hue) > 0.01f) {
                    val hsv2 = FloatArray(3)
                    Color.colorToHSV(Color.rgb(finalR, finalG, finalB), hsv2)
                    hsv2[0] = (hsv2[0] + hue + 360f) % 360f
                    val shifted = Color.HSVToColor(hsv2)
                    finalR = (shifted ushr 16) and 0xFF
                    finalG = (shifted ushr 8) and 0xFF
                    finalB = shifted and 0xFF
                }

                // finalR = r + (newR - r) * effectWeight
                val rOut = (r + (finalR - r) * effectWeight).toInt().coerceIn(0, 255)
                val gOut = (g + (finalG - g) * effectWeight).toInt().coerceIn(0, 255)
                val bOut = (b + (finalB - b) * effectWeight).toInt().coerceIn(0, 255)

                result[i] = (alpha shl 24) or (rOut shl 16) or (gOut shl 8) or bOut
            }

            // 一次性写回
            bitmap.setPixels(result, 0, width, region.left, region.top, width, height)
            bitmap
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 嘴唇处理OOM: ${e.message}")
            mask.recycle()
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 嘴唇处理异常: ${e.message}")
            mask.recycle()
            bitmap
        }
    }

    /**
     * 面部重塑
     *
     * 1. 瘦脸：调用applyFaceSlimming处理脸型轮廓
     * 2. 眼睛调整：调用applyEyeSizeAdjustment处理大眼效果
     */
    internal fun applyFaceReshape(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        parameters: BeautyParameters
    ): Bitmap {
        return try {
            Log.d(TAG, "👤 面部重塑: faceSlim=${parameters.faceSlimming}, " +
                    "leftEye=${parameters.leftEyeSize}, " +
                    "rightEye=${parameters.rightEyeSize}, " +
                    "bothEyes=${parameters.eyeEnlargement}")

            // 创建可变副本
            val result = bitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return bitmap

            // 1. 瘦脸
            if (abs(parameters.faceSlimming) > 0.01f) {
                // Both warps edit this copy in place, so the input is never modified; slimming
                // runs first, and the eye warp reads its output.
                applyFaceSlimming(result, faceData, imageWidth, imageHeight, parameters.faceSlimming)
            }

            // 2. 眼睛调整：单眼参数与双眼参数相加
            val leftEyeIntensity = parameters.leftEyeSize + parameters.eyeEnlargement
            // Per-eye and both-eye sliders add up, so left 0.2 plus both 0.3 gives 0.5, which
            // becomes a scale of 1.15 in applyEyeSizeAdjustment.
            val rightEyeIntensity = parameters.rightEyeSize + parameters.eyeEnlargement
            if (abs(leftEyeIntensity) > 0.01f || abs(rightEyeIntensity) > 0.01f) {
                applyEyeSizeAdjustment(
                    result, faceData, imageWidth, imageHeight,
                    leftEyeIntensity, rightEyeIntensity
                )
            }

            result
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 面部重塑OOM: ${e.message}")
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "❌ 面部重塑异常: ${e.message}", e)
            bitmap
        }
    }

    /**
     * 瘦脸
     *
     * 以下半部轮廓控制点（无轮廓时用人脸框生成）为中心，
     * 向面部中心做加权位移，逆向双线性采样写回
     */
    private fun applyFaceSlimming(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        intensity: Float
    ) {
        // Works in place on the given bitmap. Landmark and box coordinates are normalized and
        // scaled by imageWidth and imageHeight, while the radii scale with the bitmap's width
        // relative to 800 px.
        val faceContour = faceData.landmarks.faceContour
        val width = bitmap.width
        val height = bitmap.height

        // 根据图片尺寸计算自适应参数
        val referenceWidth = 800f
        // At a width of 1600 px the scale is 2: hotspot 160 px, transition 440 px capped to a 280
        // px influence radius, and a maximum shift of 110 px × |intensity|.
        val scale = width / referenceWidth

        // 变形半径参数（像素）
        val pixelHotspotRadius = 80f * scale  // 热点半径
        val pixelTransitionRadius = 220f * scale  // 过渡半径
        val pixelMaxRadius = pixelTransitionRadius.coerceAtMost(280f)  // 最大影响半径

        // 最大位移像素
        val pixelMaxMove = scale * 55f * abs(intensity)

        // Positive intensity pulls the jaw toward the face center; negative intensity reverses the
        // sampling direction and pushes it outward.
        val isSlimming = intensity > 0.0f
        val moveDirection = if (isSlimming) 1f else -1f

        // 选择采样控制点
        val samplePoints = if (faceContour == null || faceContour.isEmpty() || faceContour.size < 6) {
            // 无轮廓时用人脸框生成下半部控制点
            val box = faceData.boundingBox
            // With fewer than six contour points, nine points along the sides and chin of the face
            // box are used instead, from half height down to the bottom center. Inside this
            // branch, width and height are the box's size and hide the bitmap's.
            val left = box.left * imageWidth
            val right = box.right * imageWidth
            val top = box.top * imageHeight
            val bottom = box.bottom * imageHeight
            val height = bottom - top
            val width = right - left

            listOf(
                PointF(left, top + 0.5f * height),
                PointF(left, top + 0.65f * height),
                PointF(left + 0.1f * width, top + 0.80f * height),
                PointF(left + 0.25f * width, top + 0.90f * height),
                PointF((left + right) * 0.5f, bottom),
                PointF(right - 0.25f * width, top + 0.90f * height),
                PointF(right - 0.1f * width, top + 0.80f * height),
                PointF(right, top + 0.65f * height),
                PointF(right, top + 0.5f * height)
            )
        } else {
            // 取轮廓中间 60% 的点，每 3 个取一个
            val count = faceContour.size
            // The contour branch keeps the middle 60% of the points and every third of those: 36
            // points give indices 7..28, i.e. 22 points, of which 8 are kept.
            val start = (count * 0.2f).toInt().coerceAtLeast(0)
            val end = (count * 0.8f).toInt().coerceAtMost(count - 1)
            faceContour.subList(start, end + 1).filterIndexed { i, _ -> i % 3 == 0 }
                .map { point ->
                    // 归一化转像素
                    PointF(point.x * imageWidth, point.y * imageHeight)
                }
        }

        if (samplePoints.isEmpty()) return

        // 中心点
        val centerX = faceData.boundingBox.centerX() * imageWidth
        val centerY = faceData.boundingBox.centerY() * imageHeight

        // 只处理控制点外扩最大半径的区域
        val minX = samplePoints.minOf { it.x } - pixelMaxRadius
        val minY = samplePoints.minOf { it.y } - pixelMaxRadius
        val maxX = samplePoints.maxOf { it.x } + pixelMaxRadius
        val maxY = samplePoints.maxOf { it.y } + pixelMaxRadius

        // Only pixels within the influence radius of some control point can move, so the work is
        // limited to the points' bounding box grown by that radius and clamped to the image.
        val regionLeft = minX.toInt().coerceAtLeast(0)
        val regionTop = minY.toInt().coerceAtLeast(0)
        val regionRight = maxX.toInt().coerceAtMost(width - 1)
        val regionBottom = maxY.toInt().coerceAtMost(height - 1)

        val regionWidth = regionRight - regionLeft + 1
        val regionHeight = regionBottom - regionTop + 1

        if (regionWidth <= 0 || regionHeight <= 0) return

        // 采样区域按最大位移外扩，避免采样越界
        val edgeProtectionMargin = (2 + pixelMaxMove).toInt().coerceAtLeast(4)

        // Source pixels come from a snapshot grown by the maximum shift plus 2 px (at least 4 px).
        // Samples past the processed box still see real pixels, and every output pixel reads
        // unwarped source rather than pixels already rewritten in this pass.
        val protectedLeft = ((regionLeft - edgeProtectionMargin).coerceAtLeast(0))
        val protectedTop = ((regionTop - edgeProtectionMargin).coerceAtLeast(0))
        val protectedRight = ((regionRight + edgeProtectionMargin).coerceAtMost(width - 1))
        val protectedBottom = ((regionBottom + edgeProtectionMargin).coerceAtMost(height - 1))
        val protectedWidth = protectedRight - protectedLeft + 1
        val protectedHeight = protectedBottom - protectedTop + 1

        val protectedPixels = IntArray(protectedWidth * protectedHeight)
        bitmap.getPixels(protectedPixels, 0, protectedWidth, protectedLeft, protectedTop, protectedWidth, protectedHeight)

        val regionPixels = IntArray(regionWidth * regionHeight)
        // regionPixels starts as a copy of the image, so pixels with no control-point influence
        // keep their original color.
        bitmap.getPixels(regionPixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)

        for (y in 0 until regionHeight) {
            for (x in 0 until regionWidth) {
                val px = regionLeft + x
                val py = regionTop + y

                var totalShiftX = 0f
                var totalShiftY = 0f
                var totalWeight = 0f

                // 累计所有控制点的变形影响
                for (point in samplePoints) {
                    val dx = px - point.x
                    val dy = py - point.y
                    val dist = sqrt(dx * dx + dy * dy)

                    if (dist >= pixelMaxRadius) continue

                    val controlWeight: Float
                    // Inside the hotspot the weight is a Gaussian with sigma 0.6 × hotspot: 1 at
                    // the point and about 0.25 at the hotspot edge. Beyond it the weight is 0.3 ×
                    // (1 − smoothstep), falling to 0 at the influence radius.
                    if (dist < pixelHotspotRadius) {
                        // 热点内：高斯衰减 exp(-d²/(2*(0.6r)²))
                        controlWeight = exp(-(dist * dist).toDouble() / (2f * (pixelHotspotRadius * 0.6f).let { it * it })).toFloat()
                    } else {
                        // 过渡区：smoothstep 衰减
                        val ratio = (dist - pixelHotspotRadius) / (pixelMaxRadius - pixelHotspotRadius)  // [0, 1]
                        val smoothRatio = ratio * ratio * (3f - 2f * ratio)  // smoothstep: 3t^2 - 2t^3
                        controlWeight = 0.3f * (1f - smoothRatio)
                    }

                    // 权重过小则忽略
                    if (controlWeight <= 0.001f) continue

                    // 位移方向：指向面部中心
                    val toCenterX = centerX - point.x
                    // Each control point pushes along its own direction toward the face box
                    // center; a point lying on the center has no direction and is skipped.
                    val toCenterY = centerY - point.y
                    val toCenterDist = sqrt(toCenterX * toCenterX + toCenterY * toCenterY)

                    if (toCenterDist <= 0.01f) continue

                    val moveNX = toCenterX / toCenterDist
                    val moveNY = toCenterY / toCenterDist

                    // 位移强度随距离线性衰减
                    val shiftStrength = (1f - dist / pixelMaxRadius) * pixelMaxMove

                    // The shift fades linearly from maxMove at the point to 0 at the influence
                    // radius and is scaled by the control weight.
                    totalShiftX += moveNX * shiftStrength * controlWeight
                    totalShiftY += moveNY * shiftStrength * controlWeight

                    totalWeight += controlWeight
                }

                // 应用偏移（按权重归一化）
                if (totalWeight > 0.001f) {
                    // Dividing by the total weight averages the contributions of nearby points
                    // instead of summing them, so overlapping points never push further than
                    // maxMove.
                    val blendShiftX = totalShiftX / totalWeight
                    val blendShiftY = totalShiftY / totalWeight

                    // 逆向采样
                    val sampleX = px.toFloat() - blendShiftX * moveDirection
                    val sampleY = py.toFloat() - blendShiftY * moveDirection

                    // This is inverse mapping: each output pixel takes the color at p − shift ×
                    // direction, sampled bilinearly from the snapshot in its local coordinates.
                    // For slimming the sample lies farther out, so the jawline appears pulled in
                    // and no holes open.
                    val color = bilinearSample(protectedPixels, sampleX - protectedLeft, sampleY - protectedTop, protectedWidth, protectedHeight)
                    regionPixels[y * regionWidth + x] = color
                }
            }
        }

        // 回写
        bitmap.setPixels(regionPixels, 0, regionWidth, regionLeft, regionTop, regionWidth, regionHeight)
    }

    /**
     * 眼睛大小调整（左右眼独立）
     *
     * 半径 = 眼部轮廓点到眼中心的平均距离 * 2.5，
     * 放大因子 = 1 + intensity * 0.3
     */
    private fun applyEyeSizeAdjustment(
        bitmap: Bitmap,
        faceData: FaceData,
        imageWidth: Float,
        imageHeight: Float,
        leftEyeIntensity: Float,
        rightEyeIntensity: Float
    ) {
        // 处理左眼
        if (abs(leftEyeIntensity) > 0.01f) {
            // Eye center and contour points are normalized. The radius is 2.5 times their mean
            // distance from the center, so a 20 px mean gives a 50 px radius, and scale 1 + 0.3 ×
            // intensity gives 1.3 at intensity 1. Missing or empty landmarks skip that eye.
            val leftEyeCenter = faceData.landmarks.leftEyeCenter
            val leftEye = faceData.landmarks.leftEye

            if (leftEyeCenter != null && leftEye != null && leftEye.isNotEmpty()) {
                val centerX = leftEyeCenter.x * imageWidth
                val centerY = leftEyeCenter.y * imageHeight

                // 眼部轮廓点到中心的距离
                val distances = leftEye.map { point ->
                    val px = point.x * imageWidth
                    val py = point.y * imageHeight
                    val dx = px - centerX
                    val dy = py - centerY
                    sqrt(dx * dx + dy * dy)
                }
                val meanEyeDistance = distances.average().toFloat()

                val radius = meanEyeDistance * 2.5f
                val scaleFactor = 1.0f + leftEyeIntensity * 0.3f

                applyRadialWarp(bitmap, centerX, centerY, radius, scaleFactor)
            }
        }

        // 处理右眼
        if (abs(rightEyeIntensity) > 0.01f) {
            // Same computation for the right eye. It runs after the left eye on the already warped
            // bitmap, so overlapping radii combine.
            val rightEyeCenter = faceData.landmarks.rightEyeCenter
            val rightEye = faceData.landmarks.rightEye

            if (rightEyeCenter != null && rightEye != null && rightEye.isNotEmpty()) {
                val centerX = rightEyeCenter.x * imageWidth
                val centerY = rightEyeCenter.y * imageHeight

                // 眼部轮廓点到中心的距离
                val distances = rightEye.map { point ->
                    val px = point.x * imageWidth
                    val py = point.y * imageHeight
                    val dx = px - centerX
                    val dy = py - centerY
                    sqrt(dx * dx + dy * dy)
                }
                val meanEyeDistance = distances.average().toFloat()

                val radius = meanEyeDistance * 2.5f
                val scaleFactor = 1.0f + rightEyeIntensity * 0.3f

                applyRadialWarp(bitmap, centerX, centerY, radius, scaleFactor)
            }
        }
    }

    /**
     * 局部平移变形
     *
     * 半径内按余弦权重反向映射并双线性采样，半径外保持原像素
     */
    private fun applyLocalWarp(
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        radius: Float,
        offsetX: Float,
        offsetY: Float
    ) {
        // 偏移过小则跳过
        if (abs(offsetX) < 0.1f && abs(offsetY) < 0.1f) return

        // Shifts the content under a cosine-weighted disc: the center moves by the full offset,
        // and the movement fades to 0 at the radius. Works in place on the bitmap.
        val width = bitmap.width
        val height = bitmap.height

        // 影响范围
        val left = (centerX - radius).toInt().coerceAtLeast(0)
        val top = (centerY - radius).toInt().coerceAtLeast(0)
        val right = (centerX + radius).toInt().coerceAtMost(width - 1)
        val bottom = (centerY + radius).toInt().coerceAtMost(height - 1)

        val regionWidth = right - left + 1
        val regionHeight = bottom - top + 1

        if (regionWidth <= 0 || regionHeight <= 0) return

        try {
            // 预留安全边界避免采样越界
            val safeMarginX = abs(offsetX).toInt() + 10
            val safeMarginY = abs(offsetY).toInt() + 10
            val preLeft = (left - safeMarginX).coerceAtLeast(0)
            val preTop = (top - safeMarginY).coerceAtLeast(0)
            val preRight = (right + safeMarginX).coerceAtMost(width - 1)
            val preBottom = (bottom + safeMarginY).coerceAtMost(height - 1)

            val preWidth = preRight - preLeft + 1
            val preHeight = preBottom - preTop + 1
            val preArea = preWidth * preHeight

            // 一次性读取预处理区域
            val srcPixels = IntArray(preArea)
            bitmap.getPixels(srcPixels, 0, preWidth, preLeft, preTop, preWidth, preHeight)

            val finalPixels = IntArray(regionWidth * regionHeight)

            for (py in 0 until regionHeight) {
                for (px in 0 until regionWidth) {
                    val actualX = left + px
                    val actualY = top + py
                    
                    val dx = actualX - centerX
                    val dy = actualY - centerY
                    val distance = sqrt(dx * dx + dy * dy)
                    
                    if (distance < radius) {
                        // 余弦权重：中心 1，边缘 0
                        val weight = (cos(distance / radius * Math.PI.toFloat()) + 1f) / 2f
                        
                        // 反向映射
                        val sourceX = actualX - weight * offsetX
                        // At distance radius/2 the weight is 0.5, so that pixel samples half the
                        // offset back; at the center it samples the full offset back.
                        val sourceY = actualY - weight * offsetY
                        
                        // 双线性插值获取颜色
                        val color = bilinearSample(srcPixels, sourceX - preLeft, sourceY - preTop, preWidth, preHeight)
                        finalPixels[py * regionWidth + px] = color
                    } else {
                        // 区域外无形变，直接复制原始颜色
                        val index = (actualY - preTop) * preWidth + (actualX - preLeft)
                        if (index >= 0 && index < preArea) {
                            finalPixels[py * regionWidth + px] = srcPixels[index]
                        }
                    }
                }
            }

            // 一次性回写
            bitmap.setPixels(finalPixels, 0, regionWidth, left, top, regionWidth, regionHeight)
        } catch (e: Exception) {
            Log.e(TAG, "❌ 局部变形失败: ${e.message}")
        }
    }

    /**
     * 辅助方法：对任意半径应用径向变形（放大/缩小）
     *
     * @param scale 放大因子（>1 放大，<1 缩小）
     */
    private fun applyRadialWarp(
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        radius: Float,
        scale: Float
    ) {
        // A scale within 0.01 of 1 would make no visible change, so nothing is read.
        if (abs(scale - 1.0f) < 0.01f) return

        val width = bitmap.width
        val height = bitmap.height

        // 计算影响范围
        val left = (centerX - radius).toInt().coerceAtLeast(0)
        val top = (centerY - radius).toInt().coerceAtLeast(0)
        val right = (centerX + radius).toInt().coerceAtMost(width - 1)
        val bottom = (centerY + radius).toInt().coerceAtMost(height - 1)

        val regionWidth = right - left + 1
        val regionHeight = bottom - top + 1

        if (regionWidth <= 0 || regionHeight <= 0) return

        try {
            // 在较大范围内读取像素
            val padding = (abs(scale - 1.0f) * radius).toInt() + 20
            val preLeft = (left - padding).coerceAtLeast(0)
            val preTop = (top - padding).coerceAtLeast(0)
            val preRight = (right + padding).coerceAtMost(width - 1)
            val preBottom = (bottom + padding).coerceAtMost(height - 1)

            val preWidth = preRight - preLeft + 1
            val preHeight = preBottom - preTop + 1
            val preArea = preWidth * preHeight

            val srcPixels = IntArray(preArea)
            bitmap.getPixels(srcPixels, 0, preWidth, preLeft, preTop, preWidth, preHeight)

            val finalPixels = IntArray(regionWidth * regionHeight)

            // 应用径向变形（反向映射）
            for (py in 0 until regionHeight) {
                for (px in 0 until regionWidth) {
                    val actualX = left + px
                    val actualY = top + py

                    val dx = actualX - centerX
                    val dy = actualY - centerY
                    val distance = sqrt(dx * dx + dy * dy)

                    // The pixel at the exact center (distance ≤ 0.1) is copied, which avoids
                    // dividing by zero when computing its direction.
                    if (distance < radius && distance > 0.1f) {
                        // 余弦曲线权重
                        val t = distance / radius
                        val curveWeight = (cos(t * Math.PI.toFloat()) + 1f) / 2f

                        // 计算新的径向距离
                        val newDistance = distance / (1.0f + curveWeight * (scale - 1.0f))

                        // 保持角度，改变距离
                        val sourceX = centerX + (dx / distance) * newDistance
                        // Sampling at distance / (1 + w × (scale − 1)) magnifies when scale > 1.
                        // With radius 50 and scale 1.3, a pixel 10 px out has t 0.2 and w ≈ 0.905,
                        // so it samples about 7.9 px out and the content spreads outward; at the
                        // edge w is 0 and nothing moves.
                        val sourceY = centerY + (dy / distance) * newDistance

                        val color = bilinearSample(srcPixels, sourceX - preLeft, sourceY - preTop, preWidth, preHeight)
                        finalPixels[py * regionWidth + px] = color
                    } else {
                        // 外围或中心点：直接复制
                        val index = (actualY - preTop) * preWidth + (actualX - preLeft)
                        if (index >= 0 && index < preArea) {
                            finalPixels[py * regionWidth + px] = srcPixels[index]
                        }
                    }
                }
            }

            // 一次性回写
            bitmap.setPixels(finalPixels, 0, regionWidth, left, top, regionWidth, regionHeight)
        } catch (e: Exception) {
            Log.e(TAG, "❌ 径向变形失败: ${e.message}")
        }
    }

    /**
     * IntArray版本的双线性插值
     */
    private fun bilinearSample(pixels: IntArray, x: Float, y: Float, width: Int, height: Int): Int {
        // 坐标限制在图像范围内
        val clampedX = x.coerceIn(0f, (width - 1).toFloat())
        // Coordinates are clamped into the array, so out-of-range samples repeat the border
        // pixels.
        val clampedY = y.coerceIn(0f, (height - 1).toFloat())
        
        // x0 and y0 are capped at width − 2 and height − 2 so that x1 and y1 stay in range; at the
        // last column x0 becomes width − 2 and dx becomes 1, which picks the last column exactly.
        val x0 = clampedX.toInt().coerceAtMost(width - 2)
        val y0 = clampedY.toInt().coerceAtMost(height - 2)
        val x1 = x0 + 1
        val y1 = y0 + 1

        val dx = clampedX - x0
        val dy = clampedY - y0

        val i00 = y0 * width + x0
        val i10 = y0 * width + x1
        val i01 = y1 * width + x0
        val i11 = y1 * width + x1

        val c00 = pixels[i00]
        val c10 = pixels[i10]
        val c01 = pixels[i01]
        val c11 = pixels[i11]

        // 插值每个通道（ARGB）
        fun interpolate(shift: Int): Int {
            val v00 = (c00 shr shift) and 0xFF
            val v10 = (c10 shr shift) and 0xFF
            val v01 = (c01 shr shift) and 0xFF
            val v11 = (c11 shr shift) and 0xFF

            // Standard bilinear weights; A, R, G and B are each interpolated on their own,
            // truncated, and reassembled into ARGB.
            val vxy = v00 * (1 - dx) * (1 - dy) + v10 * dx * (1 - dy) + v01 * (1 - dx) * dy + v11 * dx * dy

            return vxy.toInt()
        }

        // 返回ARGB格式
        return interpolate(0) or    // Blue
               (interpolate(24) shl 24) or  // Alpha
               (interpolate(16) shl 16) or  // Red
               (interpolate(8) shl 8)       // Green
    }

    /**
     * 快速模糊（水平 + 垂直两遍盒式模糊）
     *
     * 每处理 20 行/列检查一次协程取消
     */
    internal suspend fun fastBlur(bitmap: Bitmap, radius: Float): Bitmap {
        // The radius truncates to an int of at least 1, so 2.9 blurs with 2. Each pass averages a
        // window of 2r + 1 pixels with the edge pixel repeated, so count is always 2r + 1; cost
        // grows with r, and radius 10 reads 21 pixels per output pixel per pass.
        val blurRadius = radius.toInt().coerceAtLeast(1)
        val width = bitmap.width
        val height = bitmap.height

        // 一次性读取所有像素到IntArray
        val srcPixels = IntArray(width * height)
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height)

        // 创建结果图和中间缓冲区
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val tempPixels = IntArray(width * height)

        // 水平模糊
        for (y in 0 until height) {
            // ensureActive throws CancellationException if the calling coroutine was cancelled, so
            // a cancelled blur stops within about 20 rows or columns.
            if (y % 20 == 0) coroutineContext.ensureActive()

            for (x in 0 until width) {
                var sumA = 0
                var sumR = 0
                var sumG = 0
                var sumB = 0
                var count = 0

                // 获取周围像素平均值
                for (dx in -blurRadius..blurRadius) {
                    val nx = (x + dx).coerceIn(0, width - 1)
                    val pixel = srcPixels[y * width + nx]

                    // Alpha is averaged as well, which softens the transparent edge of the face
                    // mask.
                    sumA += (pixel shr 24) and 0xFF
                    sumR += (pixel shr 16) and 0xFF
                    sumG += (pixel shr 8) and 0xFF
                    sumB += pixel and 0xFF
                    count++
                }

                // 应用平均值
                val a = sumA / count
                val r = sumR / count
                val g = sumG / count
                val b = sumB / count

                tempPixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        // 垂直模糊
        for (x in 0 until width) {
            if (x % 20 == 0) coroutineContext.ensureActive()

            for (y in 0 until height) {
                var sumA = 0
                var sumR = 0
                var sumG = 0
                var sumB = 0
                var count = 0

                // 获取周围像素平均值（从临时缓冲区）
                for (dy in -blurRadius..blurRadius) {
                    val ny = (y + dy).coerceIn(0, height - 1)
                    val pixel = tempPixels[ny * width + x]

                    sumA += (pixel shr 24) and 0xFF
                    sumR += (pixel shr 16) and 0xFF
                    sumG += (pixel shr 8) and 0xFF
                    sumB += pixel and 0xFF
                    count++
                }

                // 应用平均值
                val a = sumA / count
                val r = sumR / count
                val g = sumG / count
                val b = sumB / count

                // The vertical pass writes back into srcPixels and reuses it as the output buffer,
                // because it reads only tempPixels.
                srcPixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        // 一次性写入结果图
        result.setPixels(srcPixels, 0, width, 0, 0, width, height)
        return result
    }

    /**
     * softMask holds one 0..1 value per pixel of the inclusive rectangle left..right by
     * top..bottom, row-major with width right − left + 1; consumers must read the image with
     * exactly that rectangle and stride for the indices to line up.
     */
    private data class FaceMaskData(
        val softMask: FloatArray,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )
}
