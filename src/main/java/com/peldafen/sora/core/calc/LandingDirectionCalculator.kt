package com.peldafen.sora.core.calc

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * "Where should we land?" — wind-based landing-direction guidance for an operator on the ground.
 *
 * METAR reports wind FROM a direction. Land INTO the wind (its head). For a candidate heading θ:
 *   relative = windFrom − θ (normalised to ±180°)
 *   headwind = W·cos(relative)      (>0 = wind opposing your landing run → preferred)
 *   crosswind = W·sin(relative)     (side wind to manage)
 * The best candidate maximises headwind − tailwind.
 */
object LandingDirectionCalculator {

    private const val CALM_KT = 2.0

    /** Wind components for [headingDeg] given wind FROM [windFromDeg] at [windKt]. */
    fun components(windFromDeg: Double, windKt: Double, headingDeg: Int): LandingDirection {
        val rel = normalize180(windFromDeg - headingDeg)
        val relRad = Math.toRadians(rel)
        val head = windKt * cos(relRad)
        val cross = windKt * sin(relRad)
        // At most one of headwind and tailwind is non-zero; both stay 0.0 when the along-track
        // component is exactly zero.
        val headwind = if (head > 0) head else 0.0
        val tailwind = if (head < 0) -head else 0.0
        return LandingDirection(
            headingDeg = ((headingDeg % 360) + 360) % 360,
            headwindKt = headwind,
            tailwindKt = tailwind,
            crosswindKt = abs(cross),
            crosswindSide = when {
                // A positive sin means the wind comes from right of the nose; within 0.5 kt either
                // way the side reads NONE.
                cross > 0.5 -> CrosswindSide.RIGHT
                cross < -0.5 -> CrosswindSide.LEFT
                else -> CrosswindSide.NONE
            },
            calm = windKt < CALM_KT,
        )
    }

    /** Pure-into-wind heading: land nose into the wind (heading = wind FROM, rounded). */
    fun intoWind(windFromDeg: Double, windKt: Double): LandingDirection =
        components(windFromDeg, windKt, windFromDeg.roundToInt())

    /**
     * Best of a set of candidate landing headings (e.g. the usable runways): the one with the
     * greatest net headwind. Ties go to the candidate listed first.
     */
    fun bestOf(headings: List<Int>, windFromDeg: Double, windKt: Double): LandingDirection {
        // The into-wind fallback means the mapped list below is never empty, so the !! cannot
        // throw.
        if (headings.isEmpty()) return intoWind(windFromDeg, windKt)
        // maxByOrNull keeps the first of equal maxima, which gives the tie rule.
        return headings.map { components(windFromDeg, windKt, it) }
            .maxByOrNull { it.headwindKt - it.tailwindKt }!!
    }

    /** "27,09" / "27 09" → [27, 9]. Accepts commas, spaces, slashes or semicolons; keeps values 0..360. */
    fun parseHeadings(text: String): List<Int> =
        text.split(',', ' ', '/', ';').mapNotNull { it.trim().toIntOrNull() }.filter { it in 0..360 }

    /**
     * Kotlin's % keeps the dividend's sign, so d lies in (-360, 360) before the two corrections;
     * e.g. 350 becomes -10 and -350 becomes 10.
     */
    private fun normalize180(deg: Double): Double {
        var d = deg % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }
}
