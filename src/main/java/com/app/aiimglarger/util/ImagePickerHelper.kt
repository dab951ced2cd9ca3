package com.app.aiimglarger.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/**
 * Creates the file the camera writes into and remembers its Uri, because TakePicture only reports
 * success.
 */
class ImagePickerHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Only the latest Uri is kept, so a second call before the camera returns replaces the first
     * one.
     */
    private var lastCameraUri: Uri? = null

    fun createTempCameraUri(): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // The timestamp gives each capture its own file. The camera writes into this file, and
        // nothing here creates it.
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            .also { lastCameraUri = it }
    }

    fun getLastCameraUri(): Uri? = lastCameraUri
}
