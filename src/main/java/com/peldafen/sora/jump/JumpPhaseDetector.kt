package com.peldafen.sora.jump

import kotlin.collections.ArrayDeque
import kotlin.math.max

/**
 * Debounced state-machine view of the jump. Fed each [JumpSample] in order; emits a new
 * [JumpPhase] only when a transition's condition has held for its hold window, so a
 * single noisy reading never flips the phase.
 *
 * Transitions:
 *  - GROUND     -> CLIMB     significant AGL + upward rate, or above the in-aircraft AGL
 *  - GROUND     -> FREEFALL  above the in-aircraft AGL + sustained fast descent
 *  - CLIMB      -> FREEFALL  the exit
 *  - CLIMB      -> CANOPY    hop: slow descent at low ground speed without freefall
 *  - CLIMB      -> LANDED    climbed but never jumped (still and low again)
 *  - FREEFALL   -> CANOPY    canopy deploy
 *  - CANOPY     -> LANDED    landing (still + low, or still for a while under canopy)
 *
 * The exit altitude is the highest AGL in the recent history (the exit lookback window).
 * An exit counts as detected when a deploy was recorded at a different time than the exit.
 */
class JumpPhaseDetector(private val config: Config = Config()) {

    data class Config(
        // Climb: significant altitude AND upward rate, sustained.
        val climbMinAglM: Double = 100.0,        // AGL minimum
        val climbMinVsMps: Double = 1.0,         // vertical speed minimum
        val climbHoldMs: Long = 10_000L,         // sustained
        val inAircraftAglM: Double = 300.0,      // above this AGL we count as airborne

        // Freefall: sustained fast descent.
        val freefallVsMps: Double = -15.0,       // vertical speed trigger
        val freefallHoldMs: Long = 3_000L,       // sustained

        // Canopy open out of freefall: descent slows past this rate.
        val deployVsMps: Double = -12.0,         // vertical speed above this means deployed
        val deployHoldMs: Long = 3_000L,         // sustained

        // Hop: canopy straight out of the climb, with low ground speed and a
        // descent slower than freefall.
        val canopyMaxGroundSpeedMps: Double = 22.0,
        val canopyMinDescentMps: Double = -2.0,        // descent at least this fast
        val canopyFromClimbHoldMs: Long = 10_000L,

        // Landing: still, low, calmed down, for a while.
        val landedMaxAglM: Double = 30.0,
        val landedMaxAbsVsMps: Double = 0.5,
        val landedMaxGroundSpeedMps: Double = 2.0,
        val landedHoldMs: Long = 10_000L,

        // Longer hold for landings outside the normal path: a ride down after a climb,
        // or being still after a minute under canopy even if AGL stays above landedMaxAglM.
        val offFieldLandedHoldMs: Long = 20_000L,

        // Length of the history kept for the exit-altitude search.
        val exitLookbackMs: Long = 15_000L,
    )

    var phase: JumpPhase = JumpPhase.GROUND
        private set

    // Rolling buffer covering the exit-altitude lookback window.
    private val history = ArrayDeque<JumpSample>()

    // Timestamp at which each candidate condition first became continuously true.
    private val timers = mutableMapOf<String, Long>()

    private var maxAgl = 0.0                 // highest AGL seen
    private var maxDescent = 0.0              // magnitude of fastest downward rate in freefall (m/s)

    // Jump accumulators (populated as the jump progresses)
    private var exitTime: Long? = null
    private var exitAgl: Double? = null
    private var deployTime: Long? = null
    private var deployAgl: Double? = null
    private var canopyStart: Long? = null
    private var landingTime: Long? = null

    /** Feed one sample. Returns the newly entered phase, or null if no transition. */
    fun update(s: JumpSample): JumpPhase? {
        history.addLast(s)
        // Trimming is measured from the newest sample, and a sample exactly exitLookbackMs old is
        // kept. The newest sample is never removed, so history is never empty after this loop.
        while (history.isNotEmpty() && s.timeMillis - history.first().timeMillis > config.exitLookbackMs) {
            history.removeFirst()
        }

        maxAgl = max(maxAgl, s.aglM)
        if (phase == JumpPhase.FREEFALL) {
            // Vertical speed is negative downward, so it is negated to store a positive magnitude.
            maxDescent = max(maxDescent, -s.verticalSpeedMps)
        }

        val go: JumpPhase? = when (phase) {
            // Freefall is tested before climb because both can hold above inAircraftAglM. The
            // shorter 3 s freefall hold lets an exit win without a CLIMB phase.
            JumpPhase.GROUND -> when {
                // A climb may never be detected before the exit, so freefall can
                // be entered straight from GROUND.
                held(s, s.verticalSpeedMps <= config.freefallVsMps &&
                    s.aglM > config.inAircraftAglM, config.freefallHoldMs, "ff") -> {
                    markExit(s)
                    JumpPhase.FREEFALL
                }
                // Above inAircraftAglM the rate is ignored, so sitting at altitude for 10 s counts
                // as a climb.
                held(s, (s.aglM > config.climbMinAglM && s.verticalSpeedMps > config.climbMinVsMps) ||
                    s.aglM > config.inAircraftAglM, config.climbHoldMs, "climb") -> JumpPhase.CLIMB
                else -> null
            }
            JumpPhase.CLIMB -> when {
                held(s, s.verticalSpeedMps <= config.freefallVsMps, config.freefallHoldMs, "ff") -> {
                    markExit(s)
                    JumpPhase.FREEFALL
                }
                // Hop: canopy opened straight out of the climb, so exit and deploy coincide.
                held(s, s.verticalSpeedMps > config.freefallVsMps &&
                    s.verticalSpeedMps <= config.canopyMinDescentMps &&
                    s.groundSpeedMps < config.canopyMaxGroundSpeedMps,
                    config.canopyFromClimbHoldMs, "hop") -> {
                    // Exit and deploy share one timestamp here, so summary() reports exitDetected
                    // = false for a hop.
                    markExit(s)
                    deployTime = exitTime
                    deployAgl = exitAgl
                    canopyStart = s.timeMillis
                    JumpPhase.CANOPY
                }
                // Climbed but never jumped: still and low again.
                held(s, isStill(s) && s.aglM < config.landedMaxAglM, config.offFieldLandedHoldMs, "ridedown") -> {
                    landingTime = s.timeMillis
                    JumpPhase.LANDED
                }
                else -> null
            }
            JumpPhase.FREEFALL -> if (held(s, s.verticalSpeedMps > config.deployVsMps,
                config.deployHoldMs, "deploy")
            ) {
                // The deploy is back-dated to the start of the hold. With 1 s samples, if the rate
                // rises above -12 m/s at t=100 s, the phase changes at t=103 s but deployTime is
                // 100 s.
                val sample = firstOfWindow(config.deployHoldMs, s.timeMillis)
                deployTime = sample.timeMillis
                deployAgl = sample.aglM
                canopyStart = s.timeMillis
                JumpPhase.CANOPY
            } else null

            JumpPhase.CANOPY -> if (held(s, isStill(s) && s.aglM < config.landedMaxAglM,
                config.landedHoldMs, "land")) {
                // Landing is back-dated to when stillness began, not to when the 10 s hold
                // completed.
                landingTime = firstOfWindow(config.landedHoldMs, s.timeMillis).timeMillis
                JumpPhase.LANDED
            } else if (held(s, isStill(s) && s.timeMillis - (canopyStart ?: s.timeMillis) > 60_000,
                    config.offFieldLandedHoldMs, "landoff")) {
                // Still after more than a minute under canopy, whatever the AGL reads.
                landingTime = firstOfWindow(config.offFieldLandedHoldMs, s.timeMillis).timeMillis
                JumpPhase.LANDED
            } else null

            // LANDED is terminal here. Only force() moves out of it.
            JumpPhase.LANDED -> null
        }

        // Clearing every timer makes each new phase start its holds from scratch. This matters
        // because GROUND and CLIMB share the "ff" key.
        if (go != null && go != phase) {
            phase = go
            timers.clear()
            return go
        }
        return null
    }

    /** Snapshot of what has been recorded for this jump. */
    fun summary(): JumpSummary = JumpSummary(
        exitDetected = exitTime != null && deployTime != null && deployTime != exitTime,
        canopyDeployed = deployTime != null,
        exitTimeMillis = exitTime,
        exitAglM = exitAgl,
        deployTimeMillis = deployTime,
        deployAglM = deployAgl,
        landingTimeMillis = landingTime,
        maxDescentRateMps = maxDescent,
        maxAglReachedM = maxAgl,
    )

    /** Manually force a phase, filling in any missing timestamp from [nowMillis] and [aglM]. */
    fun force(newPhase: JumpPhase, nowMillis: Long, aglM: Double) {
        when (newPhase) {
            // An existing exit is kept, so forcing FREEFALL twice does not move it.
            JumpPhase.FREEFALL -> { if (exitTime == null) { exitTime = nowMillis; exitAgl = aglM } }
            JumpPhase.CANOPY -> {
                if (deployTime == null) { deployTime = nowMillis; deployAgl = aglM }
                canopyStart = nowMillis
            }
            JumpPhase.LANDED -> { if (landingTime == null) landingTime = nowMillis }
            else -> Unit
        }
        phase = newPhase
        timers.clear()
    }

    // --- internals --------------------------------------------------------

    /**
     * True only while [condition] has held continuously for [holdMs]. A single false sample
     * resets that condition's timer, which is the whole point of the debounce.
     */
    private fun held(s: JumpSample, condition: Boolean, holdMs: Long, key: String): Boolean {
        if (!condition) {
            timers.remove(key)
            return false
        }
        // The timer starts at the first sample where the condition is true. With freefallHoldMs =
        // 3000 and samples at 0, 1000, 2000 and 3000 ms, the condition holds at 3000, since the
        // comparison is >=.
        val start = timers.getOrPut(key) { s.timeMillis }
        return s.timeMillis - start >= holdMs
    }

    private fun isStill(s: JumpSample): Boolean =
        kotlin.math.abs(s.verticalSpeedMps) < config.landedMaxAbsVsMps &&
        s.groundSpeedMps < config.landedMaxGroundSpeedMps

    /** The exit is the sample with the highest AGL in the recent window. */
    private fun markExit(s: JumpSample) {
        // The peak lies within the last exitLookbackMs, which covers the climb just before the
        // descent that triggered the exit. History always contains s, so the fallback is only a
        // guard.
        val peak = history.maxByOrNull { it.aglM } ?: s
        exitTime = peak.timeMillis
        exitAgl = peak.aglM
    }

    /** Oldest sample still inside the trailing window, or the newest sample if none is. */
    private fun firstOfWindow(windowMs: Long, nowMillis: Long): JumpSample {
        // Because update() adds s before this runs, history.last() always exists.
        return history.firstOrNull { nowMillis - it.timeMillis <= windowMs } ?: history.last()
    }
}
