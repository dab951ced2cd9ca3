package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.app.aiimglarger.data.model.LUTItem
import kotlinx.coroutines.CoroutineScope

// Generates the LUT thumbnail and stores it once ready
internal class LutThumbnailLoader(
    private val viewModel: ImageAdjustViewModel,
    private val lut: LUTItem,
    private val thumbnail: MutableState<Bitmap?>,
    private val isLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; the work runs through the view model callback.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each load (a new version, or a slot reused for another LUT) shows the spinner again.
        isLoading.value = true
        // The result arrives only through the callback, and both states are written there. A null
        // result leaves thumbnail null, so the item shows the letter fallback.
        viewModel.generateLUTThumbnail(lut) { generatedThumbnail ->
            thumbnail.value = generatedThumbnail
            // Loading is cleared only from inside the callback, so if it never fires the tile
            // keeps showing the spinner.
            isLoading.value = false
        }
    }
}
