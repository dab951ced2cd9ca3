package com.app.aiimglarger.data.model

/**
 * Width and height of an image in pixels.
 */
data class ImageSize(
    val width: Int,
    val height: Int
)
