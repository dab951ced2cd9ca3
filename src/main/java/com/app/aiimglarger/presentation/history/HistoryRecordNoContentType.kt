package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.HistoryRecord

// Default content type of the history record items: none.
object HistoryRecordNoContentType : Function1<HistoryRecord, Nothing?> {
    /**
     * A null content type puts all history rows into a single type for reuse.
     */
    override fun invoke(record: HistoryRecord): Nothing? = null
}
