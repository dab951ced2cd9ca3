/*
 * Forwards each Preferences snapshot's KEY_IMAGE_QUALITY value to the wrapped collector, emitting
 * 95 when the key is unset.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImageQualityCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_IMAGE_QUALITY] ?: 95)
    }
}
