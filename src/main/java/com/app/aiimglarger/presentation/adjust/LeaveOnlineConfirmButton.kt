/*
 * Renders the leave-online confirm button: a click hides the dialog, tells the view model to leave
 * online processing, then navigates back through onBack.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LeaveOnlineConfirmButton(
    private val viewModel: ImageAdjustViewModel,
    private val onBack: () -> Unit,
    private val showLeaveOnlineDialog: MutableState<Boolean>
    ) {
    @Composable
    operator fun invoke() {
        // The dialog flag is cleared first, so the dialog is dismissed before navigation.
        TextButton(onClick = {
            showLeaveOnlineDialog.value = false
            viewModel.leaveOnlineProcessing()
            onBack()
        }, content = rowSlot(ComposableSingletonsImageAdjustScreenKt.lambda_5))
    }
}
