/*
 * Gives any Context access to one shared Preferences DataStore for purchase data.
 */
@file:JvmName("PurchaseManagerKt")

package com.app.aiimglarger.data.billing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The top-level delegate keeps one instance for this file.
 */
internal val Context.purchaseDataStore: DataStore<Preferences> by preferencesDataStore(name = "purchase_preferences")
