/*
 * Forwards each Preferences snapshot's KEY_DEFAULT_SCALE value to the wrapped collector, emitting
 * 4 when the key is unset.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultScaleCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_DEFAULT_SCALE] ?: 4)
    }
}
