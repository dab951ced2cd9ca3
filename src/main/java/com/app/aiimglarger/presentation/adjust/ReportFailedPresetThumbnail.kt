/*
 * Reports a failed preset thumbnail by invoking the callback with null, and the scope is unused.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class ReportFailedPresetThumbnail(
    private val callback: (Bitmap?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback(null)
    }
}
