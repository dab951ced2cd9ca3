/*
 * Edits bitmaps on the CPU in three stages, light, then colour, then detail, and can then apply a
 * 3D LUT read from the app's assets. The light and detail stages rewrite pixels in place through
 * getPixels and setPixels. The colour stage and applyLUT return new bitmaps. Callers should
 * therefore pass a mutable bitmap they own. Parsed LUTs stay in lutCache until clearCache.
 * scaleDown makes the smaller working copies used for the live preview, the thumbnails and
 * uploads.
 */
package com.app.aiimglarger.domain.processor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.Log
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.LUTItem
import com.app.aiimglarger.domain.service.LUT3DData
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片精调处理器：光影、色彩、细节调整与 LUT。
 *
 * Every parameter is an offset in -1..1 (hueShift: -1..1 = -180..180 degrees); 0 changes nothing.
 */
@Singleton
class ImageAdjustProcessor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ImageAdjustProcessor"

        /** 预览/导出基底图最长边 */
        const val PREVIEW_SIZE = 2048

        /** 实时预览图最长边 */
        const val LIVE_PREVIEW_SIZE = 512

        /** 滤镜缩略图最长边 */
        const val FILTER_PREVIEW_SIZE = 300

        /** 在线上传图最长边 */
        const val UPLOAD_MAX_SIZE = 2048
    }

    /** Parsed .cube data by LUT file path; cleared by clearCache. */
    private val lutCache = mutableMapOf<String, LUT3DData>()

    /**
     * 应用调整（光影 -> 色彩 -> 细节），返回新图；失败时返回原图。
     */
    suspend fun applyAdjustments(bitmap: Bitmap, params: ImageAdjustParameters): Bitmap =
        withContext(Dispatchers.Default, ApplyAdjustmentsBlock(bitmap, params, this))

    /**
     * 应用调整后再叠加 LUT（按强度混合）。
     */
    suspend fun applyAdjustments(
        bitmap: Bitmap,
        params: ImageAdjustParameters,
        lut: LUTItem?,
        intensity: Float
    ): Bitmap {
        // Adjustments run first, so the LUT grades pixels that are already adjusted.
        val adjusted = applyAdjustments(bitmap, params)
        if (lut == null) return adjusted
        // Loading reads an asset, hence IO. A null result (wrong type, or a missing or bad file)
        // returns the adjusted image with no LUT applied.
        val lutData = withContext(Dispatchers.IO) { loadLUT(lut) } ?: return adjusted
        // Per-pixel LUT work is CPU-bound, so it runs on Default.
        return withContext(Dispatchers.Default) { applyLUT(adjusted, lutData, intensity) }
    }

    /**
     * 曝光、对比度、高光、阴影、黑点、白点：一条 256 级色调曲线，逐通道作用（原位修改）。
     */
    fun applyLightAdjustments(bitmap: Bitmap, params: ImageAdjustParameters): Bitmap {
        // Exposure works in stops scaled by 1.5. Exposure 1 gives a gain of 2^1.5 ≈ 2.83, and
        // exposure -1 gives about 0.35.
        val gain = 2f.pow(params.exposure * 1.5f)
        // The curve is built once for all 256 levels and shared by red, green and blue, so each
        // pixel costs three table lookups. Worked example: exposure 0.5 alone gives a gain of ≈
        // 1.68, so level 128 becomes 0.502 × 1.68 ≈ 0.844, which is 215.
        val curve = IntArray(256) { i ->
            var x = i / 255f * gain
            // Contrast scales the distance from mid-grey. Contrast 1 doubles that distance, and -1
            // flattens every level to 0.5.
            x = (x - 0.5f) * (1f + params.contrast) + 0.5f
            // Highlights act only above 0.25 and reach full weight at 1. For example, x = 0.625
            // gets smoothstep 0.5, which is half weight.
            x += params.highlights * 0.3f * smoothstep(0.25f, 1f, x)
            // Shadows mirror the highlights on 1 - x, so they act on levels below 0.75.
            x += params.shadows * 0.3f * smoothstep(0.25f, 1f, 1f - x)
            // x is clamped before squaring because the earlier steps can push it outside 0..1.
            x += params.whites * 0.2f * x.coerceIn(0f, 1f).pow(2)
            x += params.blacks * 0.2f * (1f - x.coerceIn(0f, 1f)).pow(2)
            (x * 255f).roundToInt().coerceIn(0, 255)
        }
        // Alpha is kept, and each colour channel is looked up in the same curve.
        return mapPixels(bitmap) { p -> argb(p ushr 24, curve[(p shr 16) and 0xFF], curve[(p shr 8) and 0xFF], curve[p and 0xFF]) }
    }

    /**
     * 色温、色调、饱和度、色相：ColorMatrix 经 Canvas 绘制成新图；自然饱和度逐像素（低饱和处加得多）。
     */
    fun applyColorAdjustments(bitmap: Bitmap, params: ImageAdjustParameters): Bitmap {
        val matrix = ColorMatrix()
        // Temperature raises red and lowers blue: at temperature 1, red is ×1.2 and blue ×0.8.
        // Tint lowers green: at tint 1, green is ×0.85.
        matrix.setScale(1f + 0.2f * params.temperature, 1f - 0.15f * params.tint, 1f - 0.2f * params.temperature, 1f)
        // postConcat applies after the scale. Saturation -1 gives setSaturation(0), which is grey.
        matrix.postConcat(ColorMatrix().apply { setSaturation(1f + params.saturation) })
        // The hue matrix is added only when the shift is non-zero; hueShift 0.5 rotates by 90
        // degrees.
        if (params.hueShift != 0f) matrix.postConcat(hueMatrix(params.hueShift * 180f))
        // Drawing through the colour filter into a fresh ARGB_8888 bitmap leaves the input bitmap
        // untouched.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        // With no vibrance, the per-pixel pass is skipped entirely.
        if (params.vibrance == 0f) return result
        return mapPixels(result) { p ->
            val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
            val max = maxOf(r, g, b); val min = minOf(r, g, b)
            // Saturation is (max - min) / max, with black counted as 0.
            val sat = if (max == 0) 0f else (max - min) / max.toFloat()
            // Greyer pixels get the larger factor. At vibrance 1, saturation 0 doubles the
            // distance from luminance, while saturation 1 leaves it unchanged.
            val k = 1f + params.vibrance * (1f - sat)
            val lum = 0.299f * r + 0.587f * g + 0.114f * b
            // Worked example: (200,100,100) has saturation 0.5, so k = 1.5 at vibrance 1.
            // Luminance is ≈ 129.9, so red becomes 235 and green and blue become 85.
            argb(p ushr 24, ch(lum + (r - lum) * k), ch(lum + (g - lum) * k), ch(lum + (b - lum) * k))
        }
    }

    /**
     * 锐化、清晰度、降噪、去雾、褪色、暗角（原位修改）。
     */
    fun applyDetailAdjustments(bitmap: Bitmap, params: ImageAdjustParameters): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // The 3×3 blur is shared by sharpen and noise reduction, and is made only when one of them
        // is non-zero.
        val small = if (params.sharpen != 0f || params.noiseReduction != 0f) boxBlur(pixels, w, h, 1) else null
        // The clarity blur radius follows image size: a shorter side of 800 gives radius 20, and
        // small images get at least 2.
        val large = if (params.clarity != 0f) boxBlur(pixels, w, h, maxOf(2, minOf(w, h) / 40)) else null
        val cx = (w - 1) / 2f
        val cy = (h - 1) / 2f
        // Distances are scaled by the centre-to-corner length, so corners sit at 1. coerceAtLeast
        // keeps a 1×1 image from dividing by zero.
        val maxDist = sqrt(cx * cx + cy * cy).coerceAtLeast(1f)
        val c = FloatArray(3)
        // For each pixel and channel the steps run in a fixed order: sharpen and noise reduction,
        // clarity, dehaze, fade, vignette. lum and haze are taken from the unchanged values.
        for (i in pixels.indices) {
            val p = pixels[i]
            for (k in 0..2) c[k] = ((p shr (16 - 8 * k)) and 0xFF) / 255f
            val lum = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]
            // With dehaze in -1..1, haze is at most 0.4, so the divisor 1 - haze stays at least
            // 0.6.
            val haze = params.dehaze * 0.4f * minOf(c[0], c[1], c[2])
            // Pixels are row-major with stride w.
            val x = (i % w - cx) / maxDist
            val y = (i / w - cy) / maxDist
            // The vignette is zero within 0.4 of the normalised centre distance. A corner
            // (distance 1) gets about 0.94 of the amount.
            val vig = params.vignette * smoothstep(0.4f, 1.1f, sqrt(x * x + y * y))
            for (k in 0..2) {
                val shift = 16 - 8 * k
                var v = c[k]
                if (small != null) {
                    val blur = ((small[i] shr shift) and 0xFF) / 255f
                    // Unsharp mask: adds 1.5 times the difference from the local mean.
                    v += params.sharpen * 1.5f * (v - blur)
                    // Noise reduction moves the value toward the blur; at 1 it replaces the value
                    // with the blur.
                    v += params.noiseReduction * (blur - v)
                }
                if (large != null) {
                    // Local contrast, strongest in the midtones.
                    val blur = ((large[i] shr shift) and 0xFF) / 255f
                    // The weight is 1 at luminance 0.5 and falls to 0 at luminance 0 or 1.
                    v += params.clarity * (v - blur) * (1f - (2f * lum - 1f).pow(2))
                }
                // Positive dehaze stretches values away from the dark floor; negative haze lifts
                // the blacks instead.
                if (haze != 0f) v = (v - haze) / (1f - haze)
                // At fade 1, the range 0..1 maps to 0.25..1.
                if (params.fade != 0f) v = 0.25f * params.fade + v * (1f - 0.25f * params.fade)
                // A negative vignette darkens by up to 80 %. A positive one moves toward white by
                // up to 80 %.
                if (vig < 0f) v *= 1f + vig * 0.8f else if (vig > 0f) v += (1f - v) * vig * 0.8f
                c[k] = v
            }
            // Channels are clamped only here, after all the steps.
            pixels[i] = argb(p ushr 24, ch(c[0] * 255f), ch(c[1] * 255f), ch(c[2] * 255f))
        }
        // The pixels are written back in place, so the input must be mutable.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * LUT 查表（三线性插值），按强度与原色混合；返回新图。
     */
    fun applyLUT(bitmap: Bitmap, lut: LUT3DData, intensity: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Scales 0..1 channels to grid coordinates 0..size-1.
        val n = lut.size - 1
        val out = FloatArray(3)
        for (i in pixels.indices) {
            val p = pixels[i]
            val r = ((p shr 16) and 0xFF) / 255f
            val g = ((p shr 8) and 0xFF) / 255f
            val b = (p and 0xFF) / 255f
            trilinear(lut, r * n, g * n, b * n, out)
            // Intensity 0 keeps the original and 1 uses the LUT colour. Worked example: r 0.5, LUT
            // 0.7 and intensity 0.5 give 0.6, which is 153.
            pixels[i] = argb(
                p ushr 24,
                ch((r + (out[0] - r) * intensity) * 255f),
                ch((g + (out[1] - g) * intensity) * 255f),
                ch((b + (out[2] - b) * intensity) * 255f)
            )
        }
        // The result goes into a new bitmap, and the input is left as it was.
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, w, 0, 0, w, h)
        return result
    }

    /** 实时预览图（最长边 512） */
    fun createPreviewBitmap(bitmap: Bitmap): Bitmap = scaleDown(bitmap, LIVE_PREVIEW_SIZE)

    /** 滤镜/LUT 缩略图用的小图（最长边 300） */
    fun createFilterPreviewBitmap(bitmap: Bitmap): Bitmap = scaleDown(bitmap, FILTER_PREVIEW_SIZE)

    /** 在线上传图（ARGB_8888，最长边 2048） */
    fun exportAsUploadBitmap(bitmap: Bitmap): Bitmap = scaleDown(bitmap, UPLOAD_MAX_SIZE)

    /** 清除已解析的 LUT 数据 */
    fun clearCache() {
        // Only parsed LUT data is held here; the next load re-reads the asset.
        lutCache.clear()
    }

    /** Reads filters/luts/<name>.cube (only "cube" LUTs); null when missing or invalid. */
    internal fun loadLUT(lut: LUTItem): LUT3DData? {
        // Types other than "cube" are not read.
        if (lut.type != "cube") return null
        // The cache key is filePath as given, before the suffix is stripped.
        lutCache[lut.filePath]?.let { return it }
        return try {
            // The .cube suffix is optional in filePath: it is removed here and added back in the
            // asset path.
            val name = lut.filePath.removeSuffix(".cube")
            val text = context.assets.open("filters/luts/$name.cube").bufferedReader().use { it.readText() }
            var size = 0
            val values = mutableListOf<FloatArray>()
            // Lines are trimmed, and blank and '#' lines are skipped.
            for (line in text.lines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val parts = line.split(Regex("\\s+"))
                // A LUT_3D_SIZE line without a number throws, and the catch below handles it. Any
                // other line of three numbers becomes one entry clamped to 0..1. Keyword lines
                // fail the float parse or have another token count.
                if (parts[0] == "LUT_3D_SIZE") size = parts[1].toInt()
                else if (parts.size == 3) parts.map { it.toFloatOrNull() }.takeIf { null !in it }
                    ?.let { v -> values.add(FloatArray(3) { v[it]!!.coerceIn(0f, 1f) }) }
            }
            // Needs size ≥ 2 and exactly size³ entries (size 33 gives 35937). Only a complete
            // table is cached.
            if (size < 2 || values.size != size * size * size) null
            else LUT3DData(size, values.toTypedArray()).also { lutCache[lut.filePath] = it }
        } catch (e: Exception) {
            // Any read or parse failure is logged and yields null, which callers treat as no LUT.
            Log.e(TAG, "LUT load failed: ${lut.filePath} - ${e.message}")
            null
        }
    }

    /** Red varies fastest in .cube data: index = b*n*n + g*n + r. */
    private fun trilinear(lut: LUT3DData, r: Float, g: Float, b: Float, out: FloatArray) {
        val s = lut.size
        val d = lut.data
        // The lower corner is clamped to size-2 so the +1 neighbours stay in range; at the top
        // edge the fraction reaches 1 instead. With size 33, r = 32 gives r0 = 31 and fr = 1,
        // which is the last entry.
        val r0 = r.toInt().coerceIn(0, s - 2); val g0 = g.toInt().coerceIn(0, s - 2); val b0 = b.toInt().coerceIn(0, s - 2)
        val fr = r - r0; val fg = g - g0; val fb = b - b0
        // i000 = b0·s² + g0·s + r0. Adding 1 steps red, s steps green and s·s steps blue.
        val i000 = (b0 * s + g0) * s + r0
        val i010 = i000 + s
        val i001 = i000 + s * s
        val i011 = i001 + s
        for (k in 0..2) {
            // Each channel interpolates along red on four edges, then along green, then along
            // blue.
            val c00 = d[i000][k] + (d[i000 + 1][k] - d[i000][k]) * fr
            val c10 = d[i010][k] + (d[i010 + 1][k] - d[i010][k]) * fr
            val c01 = d[i001][k] + (d[i001 + 1][k] - d[i001][k]) * fr
            val c11 = d[i011][k] + (d[i011 + 1][k] - d[i011][k]) * fr
            val c0 = c00 + (c10 - c00) * fg
            val c1 = c01 + (c11 - c01) * fg
            out[k] = c0 + (c1 - c0) * fb
        }
    }

    /** Standard luminance-preserving hue rotation. */
    private fun hueMatrix(degrees: Float): ColorMatrix {
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        val lr = 0.213f; val lg = 0.715f; val lb = 0.072f
        return ColorMatrix(floatArrayOf(
            lr + c * (1 - lr) + s * -lr, lg + c * -lg + s * -lg, lb + c * -lb + s * (1 - lb), 0f, 0f,
            lr + c * -lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * -lb + s * -0.283f, 0f, 0f,
            lr + c * -lr + s * -(1 - lr), lg + c * -lg + s * lg, lb + c * (1 - lb) + s * lb, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    /** Separable box blur of radius r (edges clamped). */
    private fun boxBlur(src: IntArray, w: Int, h: Int, r: Int): IntArray {
        // The horizontal pass goes into tmp and the vertical pass into out, so src is left
        // unchanged.
        val tmp = IntArray(src.size)
        val out = IntArray(src.size)
        blurPass(src, tmp, w, h, r, horizontal = true)
        blurPass(tmp, out, w, h, r, horizontal = false)
        return out
    }

    private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val len = if (horizontal) w else h
        val lines = if (horizontal) h else w
        // The window is 2r+1 pixels, so r = 1 averages three.
        val div = 2 * r + 1
        for (line in 0 until lines) {
            // Indexes past an edge clamp to the border pixel, which is then counted more than once
            // near the edges.
            fun at(j: Int) = if (horizontal) line * w + j.coerceIn(0, len - 1) else j.coerceIn(0, len - 1) * w + line
            var sr = 0; var sg = 0; var sb = 0
            // Fills the window sum for position 0 before sliding.
            for (j in -r..r) { val p = src[at(j)]; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF }
            for (j in 0 until len) {
                // Writes the mean, truncated by integer division, and keeps the source alpha. It
                // then slides the window, adding the pixel that enters at j+r+1 and dropping the
                // one that leaves at j-r.
                dst[at(j)] = argb(src[at(j)] ushr 24, sr / div, sg / div, sb / div)
                val add = src[at(j + r + 1)]; val sub = src[at(j - r)]
                sr += ((add shr 16) and 0xFF) - ((sub shr 16) and 0xFF)
                sg += ((add shr 8) and 0xFF) - ((sub shr 8) and 0xFF)
                sb += (add and 0xFF) - (sub and 0xFF)
            }
        }
    }

    /** Always a new mutable ARGB_8888 bitmap whose longest side is at most maxSize (each side >= 1). */
    private fun scaleDown(bitmap: Bitmap, maxSize: Int): Bitmap {
        // An image that is already small enough is still copied, so callers may edit the result
        // without touching the input.
        if (bitmap.width <= maxSize && bitmap.height <= maxSize) return bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // Example: 4000×3000 with maxSize 2048 gives scale 0.512, which is 2048×1536.
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        // The clamp keeps at least one pixel on a very thin image.
        val w = (bitmap.width * scale).roundToInt().coerceIn(1, maxSize)
        val h = (bitmap.height * scale).roundToInt().coerceIn(1, maxSize)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /**
     * Reads every pixel, maps it through f and writes it back in place; setPixels needs a mutable
     * bitmap.
     */
    private inline fun mapPixels(bitmap: Bitmap, f: (Int) -> Int): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) pixels[i] = f(pixels[i])
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return bitmap
    }

    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        // Below e0 the result is 0 and above e1 it is 1, with a smooth cubic in between.
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Rounds, then clamps to a byte.
     */
    private fun ch(v: Float): Int = v.roundToInt().coerceIn(0, 255)

    /**
     * Packs the four channels; each must be 0..255 or it spills into its neighbour.
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int): Int = (a shl 24) or (r shl 16) or (g shl 8) or b
}
