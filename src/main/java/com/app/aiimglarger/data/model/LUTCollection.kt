package com.app.aiimglarger.data.model

// LUT 数据类
data class LUTCollection(
    val version: Int,
    val description: String,
    val valueRanges: Map<String, List<Float>>,
    val luts: List<LUTItem>
)
