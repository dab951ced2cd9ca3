// Stands in for the third-party com.apkmanager.dialog.abror helper. Plain stand-in: sD(Activity)
// shows nothing and does nothing.
package com.apkmanager.dialog

import android.app.Activity

@Suppress("ClassName")
object abror {
    @JvmStatic
    fun sD(activity: Activity) {
    }
}
