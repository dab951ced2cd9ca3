package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 通过 IsProCollector 将 Preferences 映射为 Boolean 的 Flow
 */
class IsProFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect call starts its own collection of upstream, wrapping the given collector in an
     * IsProCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // No catch here, so an exception from upstream, such as a DataStore read failure, reaches
        // the subscriber.
        upstream.collect(IsProCollector(collector))
    }
}
