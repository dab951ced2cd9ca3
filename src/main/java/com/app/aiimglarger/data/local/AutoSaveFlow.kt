/*
 * Each collect call collects upstream through a new AutoSaveCollector, so every Preferences
 * snapshot yields one Boolean, even when only other keys changed.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * KEY_AUTO_SAVE 的 Flow
 */
class AutoSaveFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoSaveCollector(collector))
    }
}
