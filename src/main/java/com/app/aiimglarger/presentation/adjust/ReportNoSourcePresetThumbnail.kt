/*
 * A preset-thumbnail task that, when run, reports no thumbnail by passing null to its callback.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class ReportNoSourcePresetThumbnail(
    private val callback: (Bitmap?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback(null)
    }
}
