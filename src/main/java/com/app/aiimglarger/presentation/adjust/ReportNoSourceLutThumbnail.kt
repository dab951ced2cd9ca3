/*
 * Passes null to the callback as the LUT thumbnail result, and the scope argument is unused.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class ReportNoSourceLutThumbnail(
    private val callback: (Bitmap?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback(null)
    }
}
