package com.peldafen.sora.core.calc

/**
 * Builds a suggested landing [PatternPlan] around a target point.
 *
 * Works backwards from the target: the final leg is flown along the landing heading from [finalAglM]
 * down to the ground; before it, the base leg is flown 90° off the landing heading (towards the
 * pattern side) from [baseAglM] to [finalAglM]; before that, the entry leg is flown opposite the
 * landing heading from [entryAglM] to [baseAglM].
 */
object PatternPlanner {
    // Knots to metres per second.
    private const val KT_TO_MPS = 0.514444

    /** Displacement (E, N metres) of a straight glide along [headingDeg] from [upperAglM] down to [lowerAglM]. */
    private fun leg(
        model: CanopyModel,
        wind: (Double) -> WindVector,
        headingDeg: Double,
        upperAglM: Double,
        lowerAglM: Double,
    ): Pair<Double, Double> {
        // Seconds to lose the leg's height, e.g. 300 m down to 100 m at 5 m/s gives 40 s; if the
        // lower height is above the upper one, the leg takes zero time.
        val dt = (upperAglM - lowerAglM).coerceAtLeast(0.0) / model.descentMps
        val c = LocalFrame.unit(headingDeg)
        // A single wind sample at the leg's mid height, converted from knots, stands for the whole
        // leg.
        val w = wind((upperAglM + lowerAglM) / 2.0).times(KT_TO_MPS)
        // Ground velocity: airspeed along the heading plus the wind at the leg's mid height.
        val vE = c.first * model.airspeedMps + w.u
        val vN = c.second * model.airspeedMps + w.v
        return vE * dt to vN * dt
    }

    fun plan(
        target: GeoPoint,
        landingHeadingDeg: Double,
        leftHand: Boolean,
        canopy: CanopyModel,
        wind: (Double) -> WindVector,
        entryAglM: Double,
        baseAglM: Double,
        finalAglM: Double,
    ): PatternPlan {
        val side = if (leftHand) 90.0 else -90.0 // base leg heading offset from the landing heading
        val baseHeading = landingHeadingDeg + side
        val entryHeading = landingHeadingDeg + 180.0

        // Work backwards in local E/N offsets from the landing point: each leg's end is the start of the next.
        var pE = 0.0
        var pN = 0.0
        fun extendUpwind(ll: Pair<Double, Double>) {
            pE -= ll.first
            pN -= ll.second
        } // step back by the leg's displacement to reach its start

        // Order matters: each call steps back from where the previous one ended, so final, base
        // and entry must stay in this sequence.
        extendUpwind(leg(canopy, wind, landingHeadingDeg, finalAglM, 0.0)) // final: from its start to the target
        val finalEnd = LocalFrame.fromEN(target, pE, pN)
        extendUpwind(leg(canopy, wind, baseHeading, baseAglM, finalAglM)) // base: from base altitude to final altitude
        val base = LocalFrame.fromEN(target, pE, pN)
        extendUpwind(leg(canopy, wind, entryHeading, entryAglM, baseAglM)) // entry: from entry altitude to base altitude
        val entry = LocalFrame.fromEN(target, pE, pN)

        // Kotlin's % keeps the dividend's sign, so adding 360 maps -30 to 330.
        return PatternPlan(
            entry = entry,
            base = base,
            final = finalEnd,
            target = target,
            landingHeadingDeg = (landingHeadingDeg % 360.0 + 360.0) % 360.0,
            leftHand = leftHand,
        )
    }
}
