package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds the captured states and forwards them unchanged to openCompare each time the
 * callback fires.
 */
class OpenCompareAction(
    val action: () -> Unit,
    val bitmap: State<Bitmap?>,
    val uri: State<Uri?>,
    val loadedBitmap: MutableState<Bitmap?>,
    val isLoading: MutableState<Boolean>
) : () -> Unit {
    /**
     * The State objects themselves are passed, so openCompare reads their values when it is
     * called.
     */
    override fun invoke() = openCompare(action, bitmap, uri, loadedBitmap, isLoading)
}
