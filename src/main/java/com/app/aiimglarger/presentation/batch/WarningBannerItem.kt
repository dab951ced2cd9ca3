package com.app.aiimglarger.presentation.batch

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.app.aiimglarger.data.model.BatchImageItem

/**
 * Displays the animated warning banner as a list item.
 *
 * The banner is visible only while the warning is not dismissed, no processing is running
 * and the image list is not empty. The user can dismiss it with the banner's close action.
 */
internal class WarningBannerItem(
    private val columnScope: ColumnScope,
    private val showWarning: MutableState<Boolean>,
    private val isProcessing: State<Boolean>,
    private val imageItems: State<List<BatchImageItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This is called on columnScope so that the ColumnScope overload with vertical expand and
        // shrink is used. Once showWarning is false, it stays false, so the banner does not come
        // back when processing ends or images change. The only way back is for showWarning to be
        // set true again.
        columnScope.AnimatedVisibility(
            visible = showWarning.value && !isProcessing.value && imageItems.value.isNotEmpty(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // Remembered without keys, so the same dismiss lambda is kept across recompositions.
            // Setting showWarning to false hides the banner through the visibility condition
            // above.
            val onDismiss = remember { { showWarning.value = false } }
            WarningBanner(onDismiss)
        }
    }
}
