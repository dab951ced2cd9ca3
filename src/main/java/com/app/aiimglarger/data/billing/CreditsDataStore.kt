/*
 * Gives every Context access to one Preferences DataStore, stored in the file named
 * credits_v2_preferences.
 */
package com.app.aiimglarger.data.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.creditsDataStore: DataStore<Preferences> by preferencesDataStore(name = "credits_v2_preferences")
