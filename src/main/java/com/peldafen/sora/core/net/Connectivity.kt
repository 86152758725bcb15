package com.peldafen.sora.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connectivity probe.
 *
 * Online means the active network reports the INTERNET capability; no active network
 * or no capabilities counts as offline.
 * Best-effort: an unknown state (no ConnectivityManager, or any failure) is treated as ONLINE
 * rather than silently downgrading every caller.
 */
object Connectivity {
    /**
     * Any exception, for example a missing permission, falls back to true.
     */
    fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return@runCatching true
        // No active network counts as offline, not unknown.
        val net = cm.activeNetwork ?: return@runCatching false
        val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)
}
