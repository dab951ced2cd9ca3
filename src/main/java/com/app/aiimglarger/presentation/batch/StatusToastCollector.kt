package com.app.aiimglarger.presentation.batch

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted status message to the toast callback. */
internal class StatusToastCollector(private val showStatusToast: (String) -> Unit) : FlowCollector<String> {
    /**
     * Every emitted message reaches the toast, one toast per emission, with no filtering or
     * deduplication.
     */
    override suspend fun emit(value: String) { showStatusToast(value) }
}
