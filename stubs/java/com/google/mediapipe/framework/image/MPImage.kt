// Stands in for MediaPipe's MPImage (com.google.mediapipe.framework.image). Plain stand-in: an
// opaque image handle; the face-landmark stand-in never reads its pixels.
package com.google.mediapipe.framework.image

class MPImage internal constructor()
