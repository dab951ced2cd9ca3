/*
 * Reads the filter preset list from the bundled JSON asset once, when the singleton is built, and
 * then answers every query from that in-memory list. The listing and category queries only see
 * entries whose type is "params", while lookup by id searches all loaded entries. applyPreset
 * turns a preset into adjustment values by scaling each listed parameter by the intensity and
 * keeping the current value for parameters the preset omits. If loading fails, the list stays
 * empty.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import android.util.Log
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.FilterPresetCollection
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 滤镜预设管理器 - 从 JSON 文件加载预设模板
 */
@Singleton
class FilterPresetManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    
    private var presetCollection: FilterPresetCollection? = null
    /**
     * Holds every parsed entry regardless of type; the "params" filter is applied per query rather
     * than stored.
     */
    private var allPresets: List<FilterPreset> = emptyList()
    
    init {
        // Runs in the constructor, so the asset is read and parsed on whichever thread first
        // builds this singleton.
        loadPresets()
    }
    
    private fun loadPresets() {
        try {
            val inputStream = context.assets.open("filters/filters.json")
            InputStreamReader(inputStream).use { reader ->
                val gson = Gson()
                presetCollection = gson.fromJson(reader, FilterPresetCollection::class.java)
                // A JSON document without a filters array yields null here, which becomes an empty
                // list.
                allPresets = presetCollection?.filters ?: emptyList()
                val validCount = allPresets.count { it.type == "params" }
                Log.d(TAG, "✅ Loaded ${allPresets.size} presets ($validCount params)")
            }
        } catch (e: Exception) {
            // Read and parse errors are only logged; the fields keep their empty defaults, so
            // callers see no presets rather than an exception.
            Log.e(TAG, "❌ Failed to load: ${e.message}")
        }
    }
    
    /**
     * 获取所有参数类型预设
     */
    fun getPresets(): List<FilterPreset> = getAllPresets()
    
    /**
     * 获取所有参数类型预设
     */
    fun getAllPresets(): List<FilterPreset> {
        // A call written as getPresets() resolves to the no-argument overload, because Kotlin
        // prefers it over one completed by defaults; both return this same list.
        return allPresets.filter { it.type == "params" }
    }
    
    /**
     * 按分类获取预设
     */
    fun getPresets(category: String = "all"): List<FilterPreset> {
        // "all" in any letter case gives the full "params" list; other values match
        // case-insensitively, and an unknown category gives an empty list.
        return if (category.equals("all", ignoreCase = true)) {
            allPresets.filter { it.type == "params" }
        } else {
            allPresets.filter { it.category.equals(category, ignoreCase = true) && it.type == "params" }
        }
    }
    
    /**
     * 获取所有可用分类（ALL 始终在首位）
     */
    fun getAvailableCategories(): List<FilterCategory> {
        // Lowercased set of categories in use, so duplicates collapse and matching ignores case.
        val available = allPresets.filter { it.type == "params" }.map { it.category.lowercase() }.toSet()
        val categories = mutableListOf(FilterCategory.ALL)
        // Result order follows the enum's declaration order, not the JSON order.
        FilterCategory.values().filter { it != FilterCategory.ALL }.forEach { cat ->
            if (available.contains(cat.rawValue.lowercase())) {
                categories.add(cat)
            }
        }
        return categories
    }
    
    /**
     * 根据 ID 获取预设
     */
    fun getPreset(id: String): FilterPreset? {
        // Unlike the listing methods, this does not check type, so it can return a non-"params"
        // entry.
        return allPresets.find { it.id == id }
    }
    
    /**
     * 应用预设到参数
     */
    fun applyPreset(preset: FilterPreset, intensity: Float, currentParams: ImageAdjustParameters): ImageAdjustParameters {
        // A preset with no parameters map leaves the current values unchanged.
        val params = preset.parameters ?: return currentParams
        // A present key replaces the current value rather than adding to it: exposure 0.8 at
        // intensity 0.5 gives 0.4 whatever the current exposure, and intensity 0 sets listed
        // fields to 0. Map keys not named here are ignored.
        return currentParams.copy(
            exposure = params["exposure"]?.let { it * intensity } ?: currentParams.exposure,
            contrast = params["contrast"]?.let { it * intensity } ?: currentParams.contrast,
            highlights = params["highlights"]?.let { it * intensity } ?: currentParams.highlights,
            shadows = params["shadows"]?.let { it * intensity } ?: currentParams.shadows,
            blacks = params["blacks"]?.let { it * intensity } ?: currentParams.blacks,
            whites = params["whites"]?.let { it * intensity } ?: currentParams.whites,
            temperature = params["temperature"]?.let { it * intensity } ?: currentParams.temperature,
            tint = params["tint"]?.let { it * intensity } ?: currentParams.tint,
            saturation = params["saturation"]?.let { it * intensity } ?: currentParams.saturation,
            vibrance = params["vibrance"]?.let { it * intensity } ?: currentParams.vibrance,
            hueShift = params["hueShift"]?.let { it * intensity } ?: currentParams.hueShift,
            sharpen = params["sharpen"]?.let { it * intensity } ?: currentParams.sharpen,
            clarity = params["clarity"]?.let { it * intensity } ?: currentParams.clarity,
            noiseReduction = params["noiseReduction"]?.let { it * intensity } ?: currentParams.noiseReduction,
            dehaze = params["dehaze"]?.let { it * intensity } ?: currentParams.dehaze,
            fade = params["fade"]?.let { it * intensity } ?: currentParams.fade,
            vignette = params["vignette"]?.let { it * intensity } ?: currentParams.vignette
        )
    }
    
    companion object {
        private const val TAG = "FilterPresetManager"
    }
}
