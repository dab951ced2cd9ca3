/*
 * Hands the stored LUT thumbnail, which may itself be null, to the callback when invoked, ignoring
 * the scope.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class ReportLutThumbnail(
    private val callback: (Bitmap?) -> Unit,
    private val result: Bitmap?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback(result)
    }
}
