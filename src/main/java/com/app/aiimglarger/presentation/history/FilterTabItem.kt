/*
 * Draws one filter tab in a lazy row. The tab at the index supplies its filter type and label
 * resource. The tab is selected when that type equals the current filter, which may be null.
 * Selection animates the background between two colours and makes the label semibold. A click
 * passes the tab's type back through onFilterChange.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.PhotoAIType

class FilterTabItem(
    private val items: List<Pair<PhotoAIType?, Int>>,
    private val currentFilter: PhotoAIType?,
    private val onFilterChange: (PhotoAIType?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (type, labelRes) = items.get(index)
        // A null type equals a null current filter, so the tab holding null is selected when no
        // filter is set.
        val selected = currentFilter == type
        val bgColor by animateColorAsState(
            targetValue = if (selected) Color(0xFF3478F6) else Color(0xFF2C2C2E),
            label = "tabBg",
        )
        // The lambda is remembered and rebuilt only when the callback or the tab type changes, so
        // the clickable modifier gets the same instance across recompositions.
        val onClick =
            remember(
                onFilterChange,
                type,
            ) { { onFilterChange(type) } }
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(bgColor)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(labelRes),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
