// Stands in for MediaPipe's BaseOptions (com.google.mediapipe.tasks.core). Plain stand-in: holds
// the model asset path; no model is loaded.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(
    internal val modelAssetPath: String?
) {

    class Builder internal constructor() {
        private var modelAssetPath: String? = null

        fun setModelAssetPath(value: String): Builder {
            modelAssetPath = value
            return this
        }

        fun build(): BaseOptions = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
