/*
 * Shows a snackbar telling the user that review access is already enabled; it runs in a coroutine
 * and suspends until the snackbar is dismissed.
 */
package com.app.aiimglarger.presentation.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.app.aiimglarger.R
import kotlinx.coroutines.CoroutineScope

internal class ReviewAccessEnabledSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike the email copied message, this string takes no format arguments.
        snackbarHostState.showSnackbar(context.getString(R.string.settings_review_access_already_enabled))
    }
}
