/*
 * Supplies the add-more dialog's replace-all action as a composable lambda object that drives the
 * view model and the shared dialog flag.
 */
package com.app.aiimglarger.presentation.batch

import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.app.aiimglarger.R

/** Dialog button that clears the current batch, closes the dialog and picks a new set of images. */
internal class ReplaceAllButton(private val viewModel: BatchUpscaleViewModel, private val onPickImages: (onResult: (List<Uri>) -> Unit) -> Unit, private val showAddMoreDialog: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // clearAll runs and the dialog closes before the picker opens, so the clear does not
        // depend on what the picker returns. loadImages receives the URIs only through the
        // picker's result callback.
        TextButton(
            onClick = {
                viewModel.clearAll(); showAddMoreDialog.value = false
                onPickImages { selectedUris -> viewModel.loadImages(selectedUris) }
            },
            content = { Text(stringResource(R.string.btn_replace_all)) }
        )
    }
}
