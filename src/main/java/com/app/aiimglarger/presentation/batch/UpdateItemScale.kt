package com.app.aiimglarger.presentation.batch

import com.app.aiimglarger.data.model.BatchImageItem

/** Applies the selected upscale factor to the given batch item. */
internal class UpdateItemScale(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem) : (Int) -> Unit {
    /**
     * No range check is made here, so the scale goes to updateScale as given.
     */
    override fun invoke(scale: Int) {
        // The item is addressed by id, not by the captured object, so the view model applies the
        // scale to its current copy of that item.
        viewModel.updateScale(item.id, scale)
    }
}
