/*
 * Plans a jump run from layered wind samples, or returns null. It picks a jump run heading from
 * the exit-altitude wind or the mean freefall wind, moves the opening point upwind of the target
 * by the mean pattern wind, and offsets the freefall drift back from that opening point to get the
 * exit point. It then tests 201 exit offsets along the heading, asks ReachCalculator whether each
 * resulting opening point can reach the target, and grows the exit window from the reachable
 * offset nearest zero. It ends with ground speed and the time between exits.
 */
package com.peldafen.sora.core.calc

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Spot analysis: jump run heading, exit point, exit window and separation. */
object SpotCalculator {

    private const val KT_TO_MPS = 0.514444

    fun plan(
        target: GeoPoint,
        samples: List<WindLevelSample>,
        exitAglM: Double,
        deployAglM: Double,
        fallRateMps: Double,
        canopy: CanopyModel,
        patternEntryAglM: Double,
        jumpRunAirspeedKt: Int,
        separationM: Int,
        openUpwindM: Int,
    ): SpotPlan? {
        // With no samples, or with exit not above deploy, there is no freefall band to average or
        // drift through.
        if (samples.isEmpty() || exitAglM <= deployAglM) return null
        val wind = WindFields.fromSamples(samples)

        val exitWind = wind(exitAglM)
        // Averages the wind at five heights spaced evenly above deploy up to exit, with deploy
        // itself left out; for deploy 1000 m and exit 4000 m these are 1600, 2200, 2800, 3400 and
        // 4000 m.
        val steerMean = (1..5).map { i ->
            wind(deployAglM + (exitAglM - deployAglM) * i / 5.0)
        }.reduce { a, b -> a + b } * (1.0 / 5.0)
        // If both the exit wind and the mean wind are below their thresholds, the heading falls
        // back to 0.
        val upperDir = when {
            exitWind.speed >= 5 -> exitWind.directionFrom
            steerMean.speed >= 3 -> steerMean.directionFrom
            else -> 0.0
        }

        // Same averaging over four heights from just above pattern entry up to deploy.
        val patternWind = (1..4).map { i ->
            wind(patternEntryAglM + (deployAglM - patternEntryAglM) * i / 4.0)
        }.reduce { a, b -> a + b } * (1.0 / 4.0)
        val opening = if (openUpwindM > 0 && patternWind.speed > 1.0)
            GeoMath.destination(target, patternWind.directionFrom, openUpwindM.toDouble())
        else target

        val drift = DriftCalculator.freefall(samples, exitAglM, deployAglM, fallRateMps)
        // Moves back along the reverse of the drift bearing, so drifting from this exit lands on
        // the opening point; a 90° drift puts the exit at 270° from the opening.
        val exitAtZero = GeoMath.destination(opening, (drift.bearingDeg + 180.0) % 360.0, drift.distanceM)

        // Scan exit offsets along the upper wind in 50 m steps: 0 = computed exit, positive = upwind, negative = downwind.
        fun exitPointAt(s: Int): GeoPoint = if (s >= 0) {
            GeoMath.destination(exitAtZero, upperDir, s * 50.0)
        } else {
            GeoMath.destination(exitAtZero, (upperDir + 180.0) % 360.0, -s * 50.0)
        }
        // Offsets from -100 to 100 cover 5000 m either side; each candidate reuses the same drift.
        val candidates = (-100..100).map { s ->
            val e = exitPointAt(s)
            val open = GeoMath.destination(e, drift.bearingDeg, drift.distanceM)
            val r = ReachCalculator.toTarget(open, target, deployAglM, patternEntryAglM, canopy, wind)
            Triple(s, e, r.reachable)
        }
        // The offset nearest zero wins; for a tie such as -2 and +2, minByOrNull keeps the first
        // in list order, which is the downwind one.
        val scanSteps = candidates.filter { it.third }.minByOrNull { abs(it.first) }
        var windowStart: GeoPoint? = null
        var windowEnd: GeoPoint? = null
        if (scanSteps != null) {
            var lo = scanSteps.first
            var hi = scanSteps.first
            // Extends only across unbroken runs of reachable neighbours, so a reachable offset
            // past a gap is left out of the window.
            while (candidates.firstOrNull { it.first == lo - 1 }?.third == true) lo--
            while (candidates.firstOrNull { it.first == hi + 1 }?.third == true) hi++
            windowStart = candidates.first { it.first == lo }.second
            windowEnd = candidates.first { it.first == hi }.second
        }

        // Ground speed along jump run and time between exits.
        val (ux, uy) = LocalFrame.unit(upperDir)
        val tailwind = -(exitWind.u * ux + exitWind.v * uy)
        // The 20 kt floor keeps the division finite; 50 kt is 25.72 m/s, so 300 m separation gives
        // 11.66 s, rounded up to 12.
        val groundKt = (jumpRunAirspeedKt - tailwind).coerceAtLeast(20.0)
        val groundMps = groundKt * KT_TO_MPS
        val sepSeconds = ceil(separationM / groundMps).toInt()

        return SpotPlan(
            jumpRunHeadingDeg = ((upperDir % 360.0) + 360.0) % 360.0,
            exitPoint = exitAtZero,
            openingPoint = opening,
            freefallDrift = drift,
            windowStart = windowStart,
            windowEnd = windowEnd,
            groundSpeedKt = groundKt.roundToInt(),
            separationSeconds = sepSeconds,
            exitWindDirDeg = exitWind.directionFrom.roundToInt() % 360,
            exitWindKt = exitWind.speed.roundToInt(),
        )
    }
}
