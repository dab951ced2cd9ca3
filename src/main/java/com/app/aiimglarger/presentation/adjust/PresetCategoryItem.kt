/*
 * Draws one entry of a lazy list of filter categories as clickable text, picked by index. The
 * entry matching the shared selected-category state is shown in full white and semibold, and the
 * others at half alpha and normal weight. A click hands control to the view model.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.app.aiimglarger.data.model.FilterCategory

// Row item of the preset category list; selecting a category also hides the intensity slider.
internal class PresetCategoryItem(
    val categories: List<FilterCategory>,
    val selectedCategoryState: State<FilterCategory>,
    val viewModel: ImageAdjustViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The lazy list supplies index, so it must lie inside categories; get throws on an
        // out-of-range value.
        val category = categories.get(index)
        // Reading the State here makes the item recompose when the selection changes.
        val selected = category == selectedCategoryState.value
        Text(
            text = stringResource(category.stringResId),
            modifier = Modifier.clickable {
                viewModel.updatePresetCategory(category)
                // Runs on every click, even when the tapped category is already selected.
                viewModel.hidePresetIntensity()
            }
                .padding(4.dp),
            color = if (selected) Color.White else Color.White.copy(0.5f),
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
