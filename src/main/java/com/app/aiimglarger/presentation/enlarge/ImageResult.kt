/*
 * Pairs a nullable preview bitmap with its source's full pixel size.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap

data class ImageResult(
    val bitmap: Bitmap?,
    val realW: Int,
    val realH: Int
)
