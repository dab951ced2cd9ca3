/*
 * Renders one home card cell in a lazy grid: the grid passes an index, the item at that index is
 * shown by HomeCardView, and a tap reports that card's type to onFunctionSelected.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.app.aiimglarger.data.model.PhotoAIType
import kotlin.jvm.internal.Lambda

class HomeCardGridItemContent(
    private val items: List<Any?>,
    private val onFunctionSelected: (PhotoAIType) -> Unit
) : Lambda<Unit>(4), @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws a ClassCastException if the list holds anything other than HomeCard, and
        // an out-of-range index throws before it.
        val item = items[index] as HomeCard
        HomeCardView(
            item,
            {
                onFunctionSelected(item.type)
            }
        )
    }
}
