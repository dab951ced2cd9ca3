/*
 * Draws one history record in a lazy list as a row card. A click navigates to a route built from
 * the record's id, for example "history_detail/7" for id 7, and delete hands the record to the
 * view model.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.app.aiimglarger.data.model.HistoryRecord

class HistoryRecordItem(
    private val items: List<HistoryRecord>,
    private val onNavigate: (String) -> Unit,
    private val historyViewModel: HistoryViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val record = items.get(index)
        // The lambda is keyed on the callback and the record, so recomposition reuses the same
        // navigation lambda.
        val onClick =
            remember(
                onNavigate,
                record,
            ) { { onNavigate.invoke("history_detail/" + record.id) } }
        HistoryRowCard(
            record = record,
            onClick = onClick,
            onDelete = { historyViewModel.deleteRecord(record) },
        )
    }
}
