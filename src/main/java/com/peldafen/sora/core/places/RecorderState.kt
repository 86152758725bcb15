package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoPoint

/**
 * State of the in-progress track recording. Plain counters only.
 */
data class RecorderState(
    val recording: Boolean = false,
    val paused: Boolean = false,
    val placemarkId: Long? = null,
    val name: String = "",
    val startedAt: Long? = null,
    val points: Int = 0,
    val distanceM: Double = 0.0,
    /** Accumulated *moving* time, seconds. */
    val movingS: Long = 0,
    val speedMps: Double? = null,
    val eleM: Double? = null,
    val batteryStart: Int? = null,
    val batteryNow: Int? = null,
    /** True while guidance is on. */
    val guidance: Boolean = false,
    /** Text of the last guidance prompt; null when there is none. */
    val lastAlert: String? = null,
    /** Recent fixes. */
    val tail: List<GeoPoint> = emptyList(),
    /** Recent samples for the live chart. */
    val chart: List<PlacePoint> = emptyList(),
    /** User override of the auto-detected mode; null = follow auto. */
    val chosenActivity: TrackActivity? = null,
    /** Auto-detected mode. */
    val activity: TrackActivity = TrackActivity.STILL,
    /** Step count. */
    val steps: Int = 0,
    /** Which step source fed [steps]; "" until known. */
    val stepSource: String = "",
    /** Live cadence (steps per minute); null when unavailable. */
    val cadenceSpm: Int? = null,
    /** Max speed (m/s). */
    val maxSpeedMps: Double = 0.0,
    val gainM: Double = 0.0,
    val lossM: Double = 0.0,
    /** Current fix accuracy (m); null before any fix. */
    val accuracyM: Float? = null,
    /** Which elevation source [eleM] came from; "" until a fix. */
    val altitudeSource: String = "",
    /** True while the OS location provider is switched off. */
    val locationOff: Boolean = false,
    /** True while the recording has no usable GPS fix. */
    val gpsLost: Boolean = false,
    /** Id of the last saved track; null until one is saved. */
    val lastSavedId: Long? = null,
) {
    /** The mode in effect: the user's override, else the detected one. */
    val shownActivity: TrackActivity get() = chosenActivity ?: activity

    /** Wall seconds since recording started (0 when idle). */
    val elapsedS: Long
        get() = startedAt?.let { (System.currentTimeMillis() - it) / 1000 } ?: 0

    /** Average speed (m/s) over moving time only. */
    val movingSpeedMps: Double?
        get() = if (movingS > 0) distanceM / movingS else null
}
