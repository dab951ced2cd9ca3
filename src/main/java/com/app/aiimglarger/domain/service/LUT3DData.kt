/*
 * Holds a cube lookup table as its edge size plus an array of float rows, with content-based
 * equality.
 */
package com.app.aiimglarger.domain.service

/**
 * 3D LUT 数据结构
 */
data class LUT3DData(
    val size: Int,                        // LUT 尺寸
    val data: Array<FloatArray>           // 3D LUT 数据
) {
    /**
     * Arrays compare by reference by default, so this compares size and then every nested row by
     * content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as LUT3DData
        if (size != other.size) return false
        if (!data.contentDeepEquals(other.data)) return false
        return true
    }
    
    /**
     * Uses the same two values as equals, so equal tables hash alike.
     */
    override fun hashCode(): Int {
        var result = size
        result = 31 * result + data.contentDeepHashCode()
        return result
    }
}
