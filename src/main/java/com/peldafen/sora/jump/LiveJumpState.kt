package com.peldafen.sora.jump

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.HazardHit
import com.peldafen.sora.core.calc.PatternPlan
import com.peldafen.sora.core.calc.ReachResult

/**
 * UI state for the live jump workflow. The screen only displays this object.
 */
data class LiveJumpState(
    // lifecycle
    val active: Boolean = false,
    val phase: JumpPhase = JumpPhase.GROUND,
    val startedAt: Long = 0L,

    // telemetry
    val aglM: Double = 0.0,
    val maxAglM: Double = 0.0,
    val verticalSpeedMps: Double = 0.0,      // + salita, − discesa
    val groundSpeedMps: Double = 0.0,        // speed-over-ground
    val trackDeg: Double? = null,
    val position: GeoPoint? = null,
    val hasGpsFix: Boolean = false,
    val altitudeSource: String = "GPS",

    // ── DZ e navigazione ──────────────────────────────────────
    val dzName: String = "",
    val target: GeoPoint? = null,
    val targetDistanceM: Double? = null,
    val targetBearingDeg: Double? = null,
    val landingHeadingDeg: Int? = null,
    val navLabel: String = "Target",
    val navPoint: GeoPoint? = null,
    val navDistanceM: Double? = null,        // distanza al waypoint attivo
    val navBearingDeg: Double? = null,

    // ── reachability ──────────────────────────────────────────
    val reach: ReachResult? = null,
    val alternateName: String? = null,
    val hazard: HazardHit? = null,
    val terrainAglM: Double? = null,
    val eyesOutAglM: Double = 304.79999024640034, // 1000 ft in metri

    // ── pattern virtuale ──────────────────────────────────────
    val pattern: PatternPlan? = null,
    val mslM: Double? = null,
    val groundIsMsl: Boolean = false,

    // ── stabilità GPS ─────────────────────────────────────────
    val satellitesUsed: Int = 0,
    val satellitesInView: Int = 0,
    val gpsAccuracyM: Float? = null,

    // ── batteria / tempi ──────────────────────────────────────
    val batteryPct: Int = -1,
    val exitTimeMillis: Long? = null,
    val deployTimeMillis: Long? = null,

    // ── meteo live ────────────────────────────────────────────
    val windDirDeg: Int? = null,
    val windKt: Int? = null,
    val temperatureC: Double? = null,
    val headingDeg: Double? = null,

    // ── soglie di quota (ft AGL) ──────────────────────────────
    val breakoffFt: Int = 5000,
    val deployFt: Int = 3500,

    // ── esito ─────────────────────────────────────────────────
    val summary: JumpSummary? = null,
    val draftJumpId: Long? = null,
    val offLanding: Boolean = false,
    val noJumpDetected: Boolean = false,
    val finished: Boolean = false,
) {
    /** Quota sopra il punto di atterraggio: terreno se disponibile, altrimenti aglM. */
    val heightAboveGroundM: Double get() = terrainAglM ?: aglM

    fun freefallSeconds(now: Long = System.currentTimeMillis()): Int? {
        // No exit detected yet means there is no freefall time.
        val exit = exitTimeMillis ?: return null
        // With no deploy recorded, the freefall is still running and counts up to now.
        val end = deployTimeMillis ?: now
        // The clamp keeps a deploy stamped before exit from going negative. Division truncates, so
        // 45900 ms gives 45 s.
        return ((end - exit).coerceAtLeast(0) / 1000).toInt()
    }

    /** Conto alla rovescia verso l'apertura prevista (deploy @ deployFt AGL). */
    val secondsToDeploy: Int?
        get() {
            if (!(phase == JumpPhase.FREEFALL && verticalSpeedMps < -5.0)) return null
            // Only while falling faster than 5 m/s, so a near-zero vertical speed never becomes
            // the divisor.
            val toGo = heightAboveGroundM - deployFt / 3.28084
            // At -50 m/s, 1000 m gives 20 s. Below deploy height the result is clamped to 0.
            return (toGo / -verticalSpeedMps).toInt().coerceAtLeast(0)
        }

    /** Touchdown restante in canopy con sink attuale. */
    val secondsToGround: Int?
        get() = if (phase == JumpPhase.CANOPY && verticalSpeedMps < -0.5)
            (heightAboveGroundM / -verticalSpeedMps).toInt() else null

    /** Planata realizzata: distanza sul suolo / quota persa. */
    val glideRatio: Double?
        get() = if (phase == JumpPhase.CANOPY && verticalSpeedMps < -0.5)
            // This is instantaneous speed over sink, not accumulated distance: 10 m/s over a 5 m/s
            // sink gives 2.0. The -0.5 floor keeps the divisor away from zero.
            groundSpeedMps / -verticalSpeedMps else null
}
