/*
 * Keeps the app settings in the "settings" Preferences DataStore and exposes each setting as a
 * Flow. Every property wraps the same dataStore.data stream in its own Flow class, which maps each
 * snapshot to one key's value. The keys in the companion are shared with those classes. Collecting
 * a property reads the store; nothing here writes to it.
 */
package com.app.aiimglarger.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * The property delegate creates one DataStore per process for this file name, so it is kept
 * top-level and every reader goes through it.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * App settings kept in DataStore; each flow maps one key through its collector.
 */
@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        val KEY_HAS_PRO = booleanPreferencesKey("has_pro")
        val KEY_AUTO_SAVE = booleanPreferencesKey("auto_save")
        val KEY_SAVE_TO_GALLERY = booleanPreferencesKey("save_to_gallery")
        val KEY_USE_GPU = booleanPreferencesKey("use_gpu")
        val KEY_DEFAULT_SCALE = intPreferencesKey("default_scale")
        val KEY_IMAGE_QUALITY = intPreferencesKey("image_quality")
    }

    private val dataStore = context.settingsDataStore

    // isPro maps an absent KEY_HAS_PRO to false through IsProCollector, and each collection starts
    // a fresh read of dataStore.data.
    val isPro: Flow<Boolean> = IsProFlow(dataStore.data)
    val hasPro: Flow<Boolean> = HasProStatusFlow(dataStore.data)
    val defaultScale: Flow<Int> = DefaultScaleFlow(dataStore.data)
    val useGpu: Flow<Boolean> = UseGpuFlow(dataStore.data)
    val autoSave: Flow<Boolean> = AutoSaveFlow(dataStore.data)
    val saveToGallery: Flow<Boolean> = SaveToGalleryFlow(dataStore.data)
    val imageQuality: Flow<Int> = ImageQualityFlow(dataStore.data)
}
