/*
 * Forwards each Preferences snapshot's KEY_SAVE_TO_GALLERY value to the wrapped collector,
 * emitting true when the key is unset.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SaveToGalleryCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_SAVE_TO_GALLERY] ?: true)
    }
}
