/*
 * Renders a text button that hides the leave-online dialog, stops online processing in the view
 * model, then navigates back.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The dialog flag is state owned by the caller, so setting it to false here also hides the dialog
 * wherever that state is read.
 */
internal class EndNowButton(
    private val viewModel: BeautyViewModel,
    private val onBack: () -> Unit,
    private val showLeaveOnlineDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showLeaveOnlineDialog.value = false
                viewModel.leaveOnlineProcessing()
                onBack()
            },
        ) {
            Text(BeautyStrings.END_NOW)
        }
    }
}
