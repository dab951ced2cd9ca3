/*
 * Shows a snackbar saying an email address was copied, with that address inserted into the
 * message; as a suspend function value, it runs inside a coroutine.
 */
package com.app.aiimglarger.presentation.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.app.aiimglarger.R
import kotlinx.coroutines.CoroutineScope

internal class EmailCopiedSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val emailAddress: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed, so invoke returns only after
        // that.
        snackbarHostState.showSnackbar(context.getString(R.string.settings_email_copied, emailAddress))
    }
}
