package com.peldafen.sora.core.account

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; two instances on one file fail.
 */
private val Context.accountStore: DataStore<Preferences> by preferencesDataStore(name = "sora_account")
