package com.peldafen.sora.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Lightweight app settings. */
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "paradrop_settings")
