package com.app.aiimglarger

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * The application: Hilt's component root, named in the manifest.
 */
@HiltAndroidApp(Application::class)
class AIEnlargerApp : Hilt_AIEnlargerApp()
