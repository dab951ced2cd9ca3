package com.app.aiimglarger.presentation.batch

import com.app.aiimglarger.data.model.BatchImageItem

/** Saves the batch item and reports the result with a toast. */
internal class SaveItemClick(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem, private val showShortToast: (String) -> Unit, private val toastSavedToAlbum: String, private val toastFailedToSave: String) : () -> Unit {
    /**
     * Both toast texts are resolved by the caller. A toast appears only when saveImage calls back.
     */
    override fun invoke() {
        // The callback gets only a success flag, so every failure leads to the same toast.
        viewModel.saveImage(item.id) { success ->
            showShortToast(if (success) toastSavedToAlbum else toastFailedToSave)
        }
    }
}
