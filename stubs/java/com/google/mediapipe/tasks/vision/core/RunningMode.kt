// Stands in for MediaPipe's RunningMode (com.google.mediapipe.tasks.vision.core). Plain stand-in
// with the one mode the app uses.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode {
    IMAGE
}
