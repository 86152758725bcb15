package com.peldafen.sora.core.share

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Dedicated Preferences DataStore for live-share state. */
internal val Context.liveStore: DataStore<Preferences> by preferencesDataStore(name = "sora_live")
