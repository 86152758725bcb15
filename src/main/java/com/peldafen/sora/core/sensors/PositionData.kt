package com.peldafen.sora.core.sensors

/**
 * One GNSS position as the app uses it. [altitudeMslMeters] is above mean sea level (the
 * receiver's ellipsoid height corrected by the geoid); accuracies are 68 % radii in metres, null
 * when the receiver gives none. [trackDegrees] is the course over ground, null when unknown.
 * [hasFix] is false for [EMPTY] and for the "signal lost" marker a stream sends when the
 * provider is switched off.
 */
data class PositionData(
    val latitude: Double,
    val longitude: Double,
    val altitudeMslMeters: Double,
    val accuracyM: Float?,
    val verticalAccuracyM: Float?,
    val groundSpeedMps: Double,
    val trackDegrees: Double?,
    /** Epoch millis of the fix. */
    val timestamp: Long,
    val hasFix: Boolean,
) {
    companion object {
        /** No position yet. */
        val EMPTY = PositionData(0.0, 0.0, 0.0, null, null, 0.0, null, 0L, false)
    }
}
