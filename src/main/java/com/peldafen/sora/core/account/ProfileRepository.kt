package com.peldafen.sora.core.account

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore for the "sora_profile" file per process.
 */
internal val Context.profileStore: DataStore<Preferences> by preferencesDataStore(name = "sora_profile")
