// Stands in for MediaPipe's FaceLandmarkerResult. Plain stand-in: the list of faces found, each
// a list of landmarks.
package com.google.mediapipe.tasks.vision.facelandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class FaceLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>
) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = landmarks
}
