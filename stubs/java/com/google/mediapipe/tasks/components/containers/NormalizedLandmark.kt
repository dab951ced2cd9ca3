// Stands in for MediaPipe's NormalizedLandmark (com.google.mediapipe.tasks.components.containers).
// Plain stand-in: the two coordinates the app reads. The stand-in detector never makes one.
package com.google.mediapipe.tasks.components.containers

abstract class NormalizedLandmark {
    abstract fun x(): Float

    abstract fun y(): Float
}
