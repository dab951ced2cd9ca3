/*
 * Forwards each Preferences snapshot's KEY_HAS_PRO value to the wrapped collector, emitting false
 * when the key is unset.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HasProStatusCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_HAS_PRO] ?: false)
    }
}
