/*
 * Suspend function object that reads the bitmap held in the shared reference and returns
 * LanczosScaler.resize2x of it; the reference must not be null when invoked.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import com.app.aiimglarger.utils.LanczosScaler
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class Lanczos2xUpscaler(
    private val processedBitmap: AtomicReference<Bitmap?>
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = LanczosScaler.resize2x(processedBitmap.get()!!)
}
