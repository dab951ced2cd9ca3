// Stands in for MediaPipe's BitmapImageBuilder. Plain stand-in: builds an MPImage handle.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(@Suppress("UNUSED_PARAMETER") bitmap: Bitmap) {
    /**
     * Drops the bitmap; MediaPipe's builder wraps it in the returned MPImage.
     */
    fun build(): MPImage = MPImage()
}
