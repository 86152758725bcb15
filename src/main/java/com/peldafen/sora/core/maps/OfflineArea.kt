/*
 * Holds download counts and flags for one offline area, and exposes a clamped completion fraction.
 */
package com.peldafen.sora.core.maps

/** Offline-download progress and state of one area. */
data class OfflineArea(
    val id: Long,
    val meta: OfflineMeta,
    val completed: Long,
    val required: Long,
    val bytes: Long,
    val complete: Boolean,
    val downloading: Boolean,
    val message: String? = null,
) {
    /**
     * For example, 150 completed of 100 required gives 1.0, and zero required gives 0.
     */
    val progress: Float get() = if (required <= 0) 0f else (completed.toFloat() / required).coerceIn(0f, 1f)
}
