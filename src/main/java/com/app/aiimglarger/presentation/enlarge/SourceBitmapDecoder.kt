/*
 * Decodes the image at the Uri with ImageDecoder through the view model's context, then returns a
 * mutable ARGB_8888 copy, since ImageDecoder may produce an immutable or hardware-backed bitmap.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class SourceBitmapDecoder(
    private val viewModel: EnlargeViewModel,
    private val uri: Uri
) : suspend (CoroutineScope) -> Bitmap {
    override suspend fun invoke(scope: CoroutineScope): Bitmap {
        val src = android.graphics.ImageDecoder.createSource(
            viewModel.context.contentResolver,
            uri
        )
        return android.graphics.ImageDecoder.decodeBitmap(src)
            .copy(Bitmap.Config.ARGB_8888, true)
    }
}
