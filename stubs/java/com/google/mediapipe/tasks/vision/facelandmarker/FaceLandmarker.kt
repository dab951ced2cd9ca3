// Stands in for MediaPipe's FaceLandmarker (com.google.mediapipe.tasks.vision.facelandmarker).
// Plain stand-in that finds no face: detect() always returns an empty result, so the app uses
// its own fallback face. No model or native code is loaded.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarker private constructor() {

    /** Finds no face. */
    fun detect(image: MPImage): FaceLandmarkerResult = FaceLandmarkerResult(emptyList())

    class FaceLandmarkerOptions private constructor() {

        class Builder internal constructor() {
            /**
             * Each setter here drops its value, which MediaPipe's builder stores in the built
             * options.
             */
            fun setBaseOptions(value: BaseOptions): Builder = this

            fun setRunningMode(value: RunningMode): Builder = this

            fun setNumFaces(value: Int): Builder = this

            fun setMinFaceDetectionConfidence(value: Float): Builder = this

            fun setMinFacePresenceConfidence(value: Float): Builder = this

            fun setMinTrackingConfidence(value: Float): Builder = this

            fun build(): FaceLandmarkerOptions = FaceLandmarkerOptions()
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker = FaceLandmarker()
    }
}
