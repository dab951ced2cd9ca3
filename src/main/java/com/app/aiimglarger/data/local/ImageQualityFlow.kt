/*
 * Each collect call collects upstream through a new ImageQualityCollector, so every Preferences
 * snapshot yields one Int, even when only other keys changed.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * KEY_IMAGE_QUALITY 的 Flow
 */
class ImageQualityFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ImageQualityCollector(collector))
    }
}
