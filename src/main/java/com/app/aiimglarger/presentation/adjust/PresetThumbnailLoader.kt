package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.app.aiimglarger.data.model.FilterPreset

import kotlinx.coroutines.CoroutineScope

// Loads the preset thumbnail and clears the loading flag once it arrives.
internal class PresetThumbnailLoader(
    val viewModel: ImageAdjustViewModel,
    val preset: FilterPreset,
    val bitmapState: MutableState<Bitmap?>,
    val loadingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as the item's LaunchedEffect block. The scope is not read, so the work rests only on
     * the view model call and the two states.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each load (a new version, or a slot reused for another preset) shows the spinner again.
        loadingState.value = true
        // The callback may run after this coroutine has moved on; both states are written inside
        // it.
        viewModel.generatePresetThumbnail(preset) { bitmap ->
            bitmapState.value = bitmap
            // The loading flag is cleared even when the bitmap is null, so the indicator never
            // stays up.
            loadingState.value = false
        }
    }
}
