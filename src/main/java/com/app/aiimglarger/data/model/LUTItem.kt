/*
 * Describes one LUT entry, and getDefaultIntensity returns 0.8 when intensityDefault is null.
 */
package com.app.aiimglarger.data.model

data class LUTItem(
    val id: String,
    val name: String,
    val type: String,
    val category: String,
    val description: String,
    val filePath: String,
    val intensityDefault: Float? = null
) {
    // 获取默认强度，如果为 null 则返回 0.8f
    fun getDefaultIntensity(): Float = intensityDefault ?: 0.8f
}
