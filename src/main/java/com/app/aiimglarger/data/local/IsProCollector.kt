package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads KEY_HAS_PRO from each snapshot for the isPro flow; an absent key counts as false.
 */
class IsProCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Called for every snapshot, so a change to any other setting emits the same value again.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_HAS_PRO] ?: false)
    }
}
