/*
 * Loads a catalogue of colour-grading LUTs from the app assets when constructed, and applies
 * CUBE-format 3D LUTs to bitmaps. The catalogue is read once from luts.json into allLUTs, which
 * the lookup methods filter. applyLUT chooses a path by the item's type. The cube path loads the
 * item's file on first use, parses it into a size-cubed table and caches it by file path. Each
 * pixel is mapped through the table with trilinear interpolation, then blended with the original
 * colour by the intensity; failures log and return the input bitmap instead of throwing.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.model.LUTCollection
import com.app.aiimglarger.data.model.LUTItem
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToInt

@Singleton
class LUTManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "LUTManager"
    }

    private var lutCollection: LUTCollection? = null
    /**
     * Parsed tables keyed by the filePath string exactly as passed in; only successful parses are
     * stored, so a missing or invalid file is read and parsed again on every apply.
     */
    private val lutCache = mutableMapOf<String, LUT3DData>()

    /**
     * Stays empty when luts.json is missing or malformed, so every lookup and category filter then
     * finds nothing.
     */
    var allLUTs: List<LUTItem> = emptyList()
        private set

    init {
        loadLUTs()
    }

    private fun loadLUTs() {
        try {
            context.assets.open("filters/luts.json").use { inputStream ->
                val json = InputStreamReader(inputStream).use { reader ->
                    Gson().fromJson(reader, LUTCollection::class.java)
                }
                lutCollection = json
                allLUTs = json?.luts ?: emptyList()
                Log.d(TAG, "✅ Loaded ${allLUTs.size} LUTs")
            }
        } catch (e: Exception) {
            Log.e(TAG, "⚠️ luts.json not found or invalid: ${e.message}")
        }
    }

    private fun loadCubeFile(fileName: String): LUT3DData? {
        lutCache[fileName]?.let { return it }

        // Removes every ".cube" and adds the extension back, so both "warm" and "warm.cube"
        // resolve to filters/luts/warm.cube.
        val baseName = fileName.replace(".cube", "")
        try {
            // 从 assets/filters/luts/ 读取 CUBE 文件
            val inputStream = context.assets.open("filters/luts/$baseName.cube")
            val cubeContent = inputStream.bufferedReader().use { it.readText() }
            inputStream.close()
            val lutData = parseCubeFile(cubeContent)
            if (lutData != null) {
                lutCache[fileName] = lutData
                return lutData
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ LUT file not found: $fileName - ${e.message}")
        }
        return null
    }

    private fun parseCubeFile(cubeData: String): LUT3DData? {
        val lines = cubeData.lines()
        var lutSize = 0
        val values = mutableListOf<FloatArray>()

        for (line in lines) {
            val trimmed = line.trim()
            // Blank lines and '#' comments are skipped; keywords such as TITLE or DOMAIN_MIN fall
            // through to the data branch and are dropped there unless they split into exactly
            // three numbers.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue

            if (trimmed.startsWith("LUT_3D_SIZE")) {
                val sizeParts = trimmed.split("\\s+".toRegex())
                if (sizeParts.size >= 2) {
                    // 无法解析的尺寸视为 0
                    val size = sizeParts[1].toIntOrNull()
                    // A later LUT_3D_SIZE line overwrites an earlier one.
                    lutSize = size ?: 0
                }
            } else {
                val parts = trimmed.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                // A row is kept only with exactly three tokens that all parse as floats; each
                // value is clamped to [0, 1], so a table with a wider domain is cut off at that
                // range.
                if (parts.size == 3) {
                    try {
                        val rawValues = floatArrayOf(
                            parts[0].toFloat().coerceIn(0f, 1f),
                            parts[1].toFloat().coerceIn(0f, 1f),
                            parts[2].toFloat().coerceIn(0f, 1f)
                        )
                        values.add(rawValues)
                    } catch (e: NumberFormatException) {
                        // 跳过无效行
                    }
                }
            }
        }

        val expectedCount = lutSize * lutSize * lutSize
        // The row count must equal size cubed, e.g. 33 needs 35937 rows; one missing or extra row
        // rejects the whole file.
        if (lutSize <= 0 || values.size != expectedCount) {
            Log.e(TAG, "❌ Invalid LUT data: size=$lutSize, count=${values.size}, expected=$expectedCount")
            return null
        }

        // Rows stay in file order, which getLUTValue indexes with red varying fastest, then green,
        // then blue.
        return LUT3DData(lutSize, values.toTypedArray())
    }

    /**
     * "all" in any letter case returns the full list; other categories match case-insensitively,
     * and an unknown one gives an empty list.
     */
    fun getLUTsByCategory(category: String): List<LUTItem> {
        return if (category.equals("all", ignoreCase = true)) {
            allLUTs
        } else {
            allLUTs.filter { it.category.equals(category, ignoreCase = true) }
        }
    }

    fun getLUT(id: String): LUTItem? {
        return allLUTs.find { it.id == id }
    }

    /**
     * Returns a new bitmap only when a cube LUT is applied successfully; XMP items, unknown types
     * and every cube failure return the same instance that was passed in.
     */
    fun applyLUT(bitmap: Bitmap, lut: LUTItem, intensity: Float): Bitmap {
        Log.d(TAG, "🎨 开始应用 LUT: ${lut.name} (${lut.type}), 文件: ${lut.filePath}")
        val result = when (lut.type) {
            "xmp" -> {
                Log.w(TAG, "⚠️ XMP LUT not yet supported: ${lut.id}")
                bitmap
            }
            "cube" -> {
                val r = applyCubeLUT(bitmap, lut, intensity)
                Log.d(TAG, "✅ CUBE LUT 应用完成")
                r
            }
            else -> {
                Log.w(TAG, "⚠️ 未知 LUT 类型: ${lut.type}")
                bitmap
            }
        }
        return result
    }

    private fun applyCubeLUT(bitmap: Bitmap, lut: LUTItem, intensity: Float): Bitmap {
        val lutData = loadCubeFile(lut.filePath) ?: return bitmap
        val width = bitmap.width
        val height = bitmap.height

        val totalPixels = width * height
        // The pixel array and the output bitmap are both allocated before any work, so an
        // OutOfMemoryError here returns the original untouched; the output is ARGB_8888 whatever
        // the input config.
        val (newPixels, outBitmap) = try {
            val pixels = IntArray(totalPixels)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            pixels to Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ LUT处理OOM（分配像素数组/Bitmap失败），返回原图", e)
            System.gc()
            return bitmap
        }

        val lutSize = lutData.size
        val lutEntries = lutData.data

        for (i in 0 until totalPixels) {
            val pixel = newPixels[i]

            // Extract R, G, B channels
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF

            // Normalize to [0, 1]
            val rNorm = r / 255f
            val gNorm = g / 255f
            val bNorm = b / 255f

            // Trilinear interpolation for LUT lookup
            val lutResult = trilinearInterpolation(lutEntries, lutSize, rNorm * (lutSize - 1), gNorm * (lutSize - 1), bNorm * (lutSize - 1))

            // Apply intensity
            val newR = rNorm + (lutResult[0] - rNorm) * intensity
            val newG = gNorm + (lutResult[1] - gNorm) * intensity
            val newB = bNorm + (lutResult[2] - bNorm) * intensity

            // Convert back to 0-255
            val finalR = (newR * 255f).roundToInt().coerceIn(0, 255)
            val finalG = (newG * 255f).roundToInt().coerceIn(0, 255)
            val finalB = (newB * 255f).roundToInt().coerceIn(0, 255)

            // Set new pixel with original alpha
            val alpha = (pixel shr 24) and 0xFF
            newPixels[i] = (alpha shl 24) or (finalR shl 16) or (finalG shl 8) or finalB
        }

        try {
            outBitmap.setPixels(newPixels, 0, width, 0, 0, width, height)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ LUT setPixels OOM，返回原图", e)
            System.gc()
            return bitmap
        }
        return outBitmap
    }

    private fun trilinearInterpolation(
        data: Array<FloatArray>,
        size: Int,
        r: Float,
        g: Float,
        b: Float
    ): FloatArray {
        val clampedSize = size - 1

        // Get surrounding points
        val r0 = r.toInt().coerceIn(0, clampedSize - 1)
        val g0 = g.toInt().coerceIn(0, clampedSize - 1)
        val b0 = b.toInt().coerceIn(0, clampedSize - 1)

        val r1 = (r0 + 1).coerceAtMost(clampedSize)
        val g1 = (g0 + 1).coerceAtMost(clampedSize)
        val b1 = (b0 + 1).coerceAtMost(clampedSize)

        val rFrac = r - r0
        val gFrac = g - g0
        val bFrac = b - b0

        // Lookup the 8 surrounding values
        val val000 = getLUTValue(data, size, r0, g0, b0)
        val val001 = getLUTValue(data, size, r0, g0, b1)
        val val010 = getLUTValue(data, size, r0, g1, b0)
        val val011 = getLUTValue(data, size, r0, g1, b1)
        val val100 = getLUTValue(data, size, r1, g0, b0)
        val val101 = getLUTValue(data, size, r1, g0, b1)
        val val110 = getLUTValue(data, size, r1, g1, b0)
        val val111 = getLUTValue(data, size, r1, g1, b1)

        // Trilinear interpolation
        val result = FloatArray(3)
        for (i in 0..2) {
            // Blends along red first, then green, then blue; trilinear weighting gives the same
            // result in any axis order.
            val c00 = val000[i] * (1 - rFrac) + val100[i] * rFrac
            val c01 = val001[i] * (1 - rFrac) + val101[i] * rFrac
            val c10 = val010[i] * (1 - rFrac) + val110[i] * rFrac
            val c11 = val011[i] * (1 - rFrac) + val111[i] * rFrac

            val c0 = c00 * (1 - gFrac) + c10 * gFrac
            val c1 = c01 * (1 - gFrac) + c11 * gFrac

            result[i] = (c0 * (1 - bFrac) + c1 * bFrac).coerceIn(0f, 1f)
        }

        return result
    }

    private fun getLUTValue(data: Array<FloatArray>, size: Int, r: Int, g: Int, b: Int): FloatArray {
        val index = b * size * size + g * size + r
        // Out-of-range indices yield black instead of throwing.
        return if (index >= 0 && index < data.size) data[index] else floatArrayOf(0f, 0f, 0f)
    }

    /**
     * Drops all parsed tables; the next cube apply reads and parses its file from assets again.
     */
    fun clearCache() {
        lutCache.clear()
    }

}
