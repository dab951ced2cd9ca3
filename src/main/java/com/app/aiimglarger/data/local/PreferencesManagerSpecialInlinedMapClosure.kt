package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 通过 PreferencesManagerSpecialInlinedMapClosure1x2 将 Preferences 映射为 Boolean 的 Flow
 */
class PreferencesManagerSpecialInlinedMapClosure(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect call starts its own collection of upstream, wrapping the given collector in a
     * PreferencesManagerSpecialInlinedMapClosure1x2.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PreferencesManagerSpecialInlinedMapClosure1x2(collector))
    }
}
