/*
 * Each collect call collects upstream through a new DefaultScaleCollector, so every Preferences
 * snapshot yields one Int, even when only other keys changed.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * KEY_DEFAULT_SCALE 的 Flow
 */
class DefaultScaleFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DefaultScaleCollector(collector))
    }
}
