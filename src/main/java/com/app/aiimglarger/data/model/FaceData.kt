/*
 * Groups a face's bounding rectangle, landmarks and confidence score into one value object with
 * read-only properties.
 */
package com.app.aiimglarger.data.model

import android.graphics.RectF

data class FaceData(
    val boundingBox: RectF,
    val landmarks: FaceLandmarks,
    val confidence: Float
)
