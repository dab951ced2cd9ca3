/*
 * Stores every argument of ImageAdjustScreenContent as a fixed field so the composable can be
 * handed around as a plain (Composer, Int) function. Only the composer and change mask are
 * supplied when it runs, so each call re-renders with the same captured values.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.app.aiimglarger.data.model.AdjustFeature
import com.app.aiimglarger.data.model.ImageAdjustParameters

import kotlinx.coroutines.CoroutineScope

// Re-runs the adjust screen content with the captured arguments when it recomposes.
class ImageAdjustScreenContentLambda(
    val feature: AdjustFeature,
    val parameters: ImageAdjustParameters,
    val onParametersChanged: (ImageAdjustParameters) -> Unit,
    val onDismiss: () -> Unit,
    val onSelect: (AdjustFeature) -> Unit,
    val onApply: (ImageAdjustParameters) -> Unit,
    val scope: CoroutineScope,
    val modifier: Modifier,
    val viewModel: ImageAdjustViewModel,
    val fraction: Float,
    val title: String,
    val start: Int,
    val end: Int,
    val rowIndex: Int,
    val flags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The fields never change after construction; only composer and changed can differ between
     * invocations.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Each field is passed by name to the matching parameter, with composer and changed added
        // last.
        ImageAdjustScreenContent(
            feature = feature,
            parameters = parameters,
            onParametersChanged = onParametersChanged,
            onDismiss = onDismiss,
            onSelect = onSelect,
            onApply = onApply,
            scope = scope,
            modifier = modifier,
            viewModel = viewModel,
            fraction = fraction,
            title = title,
            start = start,
            end = end,
            rowIndex = rowIndex,
            flags = flags,
            composer = composer,
            changed = changed
        )
    }
}
