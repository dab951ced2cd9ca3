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

    val isPro: Flow<Boolean> = PreferencesManagerSpecialInlinedMapClosure(dataStore.data)
    val hasPro: Flow<Boolean> = PreferencesManagerSpecialInlinedMapClosure2(dataStore.data)
    val defaultScale: Flow<Int> = PreferencesManagerSpecialInlinedMapClosure3(dataStore.data)
    val useGpu: Flow<Boolean> = PreferencesManagerSpecialInlinedMapClosure4(dataStore.data)
    val autoSave: Flow<Boolean> = PreferencesManagerSpecialInlinedMapClosure5(dataStore.data)
    val saveToGallery: Flow<Boolean> = PreferencesManagerSpecialInlinedMapClosure6(dataStore.data)
    val imageQuality: Flow<Int> = PreferencesManagerSpecialInlinedMapClosure7(dataStore.data)
}
