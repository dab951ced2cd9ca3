/*
 * Hands the stored preset thumbnail bitmap, which may be null, to the callback when invoked; the
 * scope argument is not used.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class ReportPresetThumbnail(
    private val callback: (Bitmap?) -> Unit,
    private val result: Bitmap?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback(result)
    }
}
