/*
 * Stores the delete-record dialog's message as one reusable composable built from a string
 * resource.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal val deleteRecordDialogMessage: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.dialog_msg_delete_record)
    )
}
