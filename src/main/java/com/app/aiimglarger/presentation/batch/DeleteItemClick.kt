package com.app.aiimglarger.presentation.batch

import androidx.compose.runtime.State

import com.app.aiimglarger.data.model.BatchImageItem

/** Deletes the batch item, or shows a toast instead while processing is running. */
internal class DeleteItemClick(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem, private val showShortToast: (String) -> Unit, private val toastProcessingImages: String, private val isProcessing: State<Boolean>) : () -> Unit {
    /**
     * The toast text arrives already resolved, so this class never reads resources. The item is
     * deleted by its id.
     */
    override fun invoke() {
        // isProcessing is read when the click happens, not when the closure was built, so deletion
        // is blocked for the whole time processing runs.
        if (!isProcessing.value) viewModel.deleteImage(item.id)
        else showShortToast(toastProcessingImages)
    }
}
