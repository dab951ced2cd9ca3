/*
 * Each collect call collects upstream through a new UseGpuCollector, so every Preferences snapshot
 * yields one Boolean, even when only other keys changed.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * KEY_USE_GPU 的 Flow
 */
class UseGpuFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(UseGpuCollector(collector))
    }
}
