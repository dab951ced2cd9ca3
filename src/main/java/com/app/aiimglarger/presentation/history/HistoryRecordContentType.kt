/*
 * Maps a list index to the content type that the given function computes for the history record at
 * that index.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.HistoryRecord

class HistoryRecordContentType(
    private val contentType: Function1<HistoryRecord, Any?>,
    private val items: List<HistoryRecord>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
