/*
 * Runs as a suspend function object that awaits the view model's save, then drives Compose state:
 * it clears the saving flag and sets the toast text before the flag that shows it.
 */
package com.app.aiimglarger.presentation.adjust

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Saves the adjusted image, charges a credit on success and shows the result toast.
internal class SaveAdjustedImage(
    private val viewModel: ImageAdjustViewModel,
    private val strSaved: String,
    private val strSaveFailed: String,
    private val isSaving: MutableState<Boolean>,
    private val saveToastMessage: MutableState<String>,
    private val showSaveToast: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val uri: Uri? = viewModel.saveImage()
        // Cleared before branching, so the saving state ends whether the save succeeds or fails.
        isSaving.value = false
        // A null URI counts as a failed save, so no credit is taken.
        if (uri == null) {
            saveToastMessage.value = strSaveFailed
            showSaveToast.value = true
        } else {
            // Reached only when the save returned a URI.
            viewModel.consumeCredit()
            saveToastMessage.value = strSaved
            showSaveToast.value = true
        }
    }
}
