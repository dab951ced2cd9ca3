/*
 * Gives any Context access to one shared Preferences DataStore for review access.
 */
@file:JvmName("ReviewAccessManagerKt")

package com.app.aiimglarger.data.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The top-level delegate keeps one instance for this file.
 */
internal val Context.reviewAccessDataStore: DataStore<Preferences> by preferencesDataStore(name = "review_access_preferences")
