/*
 * Lists the three image formats JPEG, PNG and WEBP as a closed enum.
 */
package com.app.aiimglarger.data.model

/**
 * 图片格式枚举
 */
enum class ImageFormat {
    JPEG, PNG, WEBP
}
