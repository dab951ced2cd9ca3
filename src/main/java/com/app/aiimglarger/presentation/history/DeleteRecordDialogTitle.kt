/*
 * Stores the delete-record dialog's title as one reusable composable built from a string resource.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

internal val deleteRecordDialogTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.dialog_title_delete_record)
    )
}
