/*
 * Immutable value holding a track's creation time, distance in meters and optional step count.
 */
package com.peldafen.sora.core.calc

/**
 * Data class gives equality and copy; steps may be null.
 */
data class TrackInfo(val createdAt: Long, val distanceM: Double, val steps: Int?)
