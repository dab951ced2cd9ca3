/*
 * Maps a list index to the lazy-list key that the given function computes for the history record
 * at that index.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.HistoryRecord

class HistoryRecordKey(
    private val key: Function1<HistoryRecord, Any>,
    private val items: List<HistoryRecord>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
