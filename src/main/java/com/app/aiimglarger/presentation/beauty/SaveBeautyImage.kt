package com.app.aiimglarger.presentation.beauty

import android.content.Context
import androidx.compose.runtime.MutableState
import com.app.aiimglarger.R
import kotlinx.coroutines.CoroutineScope

// Saves the image when a credit or a purchase allows it, consumes a credit on success and shows
// the result toast.
internal class SaveBeautyImage(
	private val viewModel: BeautyViewModel,
	private val context: Context,
	private val isSaving: MutableState<Boolean>,
	private val saveToastMessage: MutableState<String>,
	private val showSaveToast: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Without a credit or a purchase nothing is stored; the no-credits dialog opens instead.
		if (!viewModel.canProcess()) {
			// The flag is cleared before the dialog opens, so the save button is not left disabled
			// behind it.
			isSaving.value = false
			viewModel.setShowNoCreditsDialog(true)
			return
		}
		// isSaving stays true while saveImage suspends, which keeps the save button disabled for
		// the whole save.
		val uri = viewModel.saveImage()
		// Cleared before branching so the saving state ends whether or not a uri came back.
		isSaving.value = false

		if (uri == null) {
			// A null uri means the save failed, so the failure message is shown instead.
			saveToastMessage.value = context.getString(R.string.label_failed_save_image)
			showSaveToast.value = true
		} else {
			// A credit is consumed only after a non-null uri; a failed save costs nothing.
			viewModel.consumeCredit()
			// The message is written before the flag, so the toast reads the new text when the
			// flag turns it on.
			saveToastMessage.value = context.getString(R.string.label_image_saved_to_photos)
			showSaveToast.value = true
		}
	}
}
