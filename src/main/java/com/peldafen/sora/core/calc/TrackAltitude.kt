package com.peldafen.sora.core.calc

import kotlin.math.abs
import kotlin.math.exp

/**
 * Continuous altitude (MSL meters) for the breadcrumb track.
 *
 * The barometer gives short-term smoothness. Its bias is steered toward a
 * reference whenever one is available: the terrain map on the ground, GPS
 * otherwise. It outputs nothing until calibrated or given a reference.
 */
class TrackAltitude(private val mode: AltitudeSourceMode = AltitudeSourceMode.AUTO) {

    private val gps = GpsAltitudeFilter()
    private var baroOffset: Double? = null
    private var manual = false
    private var lastT = 0L

    /** Label of the altitude source used by the last [update]. */
    var source: String = ""
        private set

    /** Pin the barometer to a known altitude; automatic offset correction then stops. */
    fun calibrate(mslM: Double, pressureHpa: Float) {
        baroOffset = mslM - PressureCalculations.isaAltitudeMeters(pressureHpa)
        manual = true
    }

    fun resetCalibration() {
        manual = false
        baroOffset = null
    }

    /** Apply a manual baro offset; null clears a manual calibration. */
    fun setManualOffset(offset: Double?) {
        if (offset == null) {
            // Null clears only a manual calibration; an automatic offset is kept.
            if (manual) resetCalibration()
        } else {
            baroOffset = offset
            manual = true
        }
    }

    fun update(
        timeMillis: Long,
        gpsMslM: Double?,
        gpsVertAccM: Double?,
        pressureHpa: Float?,
        terrainM: Double?,
        onGround: Boolean,
    ): Double? {
        // The first call assumes a 1 s step. The clamp makes a backwards clock give k = 0 and caps
        // long gaps at 60 s.
        val dt = if (lastT == 0L) 1.0 else ((timeMillis - lastT) / 1000.0).coerceIn(0.0, 60.0)
        lastT = timeMillis

        // Without a fix this tick, gps.heightM is used instead.
        val gpsAlt = gpsMslM?.let { gps.update(timeMillis, it, gpsVertAccM) } ?: gps.heightM
        // Terrain is used as a reference only on the ground,
        // and only when consistent with GPS.
        val terrainRef =
            terrainM?.takeIf { onGround && (gpsAlt == null || abs(gpsAlt - it) < TERRAIN_AGREE_M) }

        val baro = if (pressureHpa != null && pressureHpa > 0f) {
            PressureCalculations.isaAltitudeMeters(pressureHpa)
        } else {
            null
        }
        val reference = terrainRef ?: gpsAlt
        if (baro != null && reference != null && !manual) {
            val b = baroOffset
            // The first reference sets the offset outright, so output does not drift in from null.
            baroOffset = if (b == null) {
                reference - baro
            } else {
                // Time constant: 30 s with a terrain reference, 120 s otherwise.
                val tau = if (terrainRef != null) 30.0 else 120.0
                // For example, dt = 1 s with tau = 30 gives k ≈ 0.033, and dt = 60 s with tau =
                // 120 gives k ≈ 0.39.
                val k = 1 - exp(-dt / tau)
                b + k * (reference - baro - b)
            }
        }
        val baroAlt = if (baro != null) baroOffset?.let { baro + it } else null

        return when (mode) {
            AltitudeSourceMode.GPS -> pick("GPS" to gpsAlt)
            // Terrain here is used raw: neither the on-ground nor the GPS-agreement check applies.
            AltitudeSourceMode.DEM -> pick("Terrain map" to terrainM, "GPS" to gpsAlt)
            // BARO behaves exactly like AUTO.
            AltitudeSourceMode.AUTO, AltitudeSourceMode.BARO -> pick(
                "Barometer" to baroAlt,
                "Terrain map" to terrainRef,
                "GPS" to gpsAlt,
            )
        }
    }

    private fun pick(vararg sources: Pair<String, Double?>): Double? {
        for ((label, value) in sources) {
            if (value != null) {
                source = label
                return value
            }
        }
        // An empty label means no source was available.
        source = ""
        return null
    }

    companion object {
        const val TERRAIN_AGREE_M = 100.0
    }
}
