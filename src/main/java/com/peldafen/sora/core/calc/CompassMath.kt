package com.peldafen.sora.core.calc

import kotlin.math.roundToInt

/** Angle/unit math for the headings page: normalization, shortest-arc smoothing, mils & formatting. */
object CompassMath {
    const val MILS_PER_CIRCLE = 6400

    /** Wrap to [0, 360). */
    fun normalize(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    /** Signed shortest rotation from [fromDeg] to [toDeg], in (-180, 180]. */
    fun diff(fromDeg: Double, toDeg: Double): Double {
        val d = normalize(toDeg - fromDeg)
        // Exactly 180 stays positive, keeping the (-180, 180] range.
        return if (d > 180.0) d - 360.0 else d
    }

    /** One exponential step from [prev] toward [next] along the shortest arc; null prev snaps to next. */
    fun smooth(prev: Double?, next: Double, alpha: Double): Double {
        if (prev == null) return normalize(next)
        // Stepping along the shortest arc avoids swinging the long way past 0°; 350 toward 10 at
        // alpha 0.5 gives 0.
        return normalize(prev + alpha * diff(prev, next))
    }

    /** Mils (6400 per circle), rounded; 3200 = 180°. */
    fun toMils(deg: Double): Int = (normalize(deg) * MILS_PER_CIRCLE / 360.0).roundToInt() % MILS_PER_CIRCLE

    /** Human text: "032°" or "0568 mil". */
    fun format(deg: Double, mils: Boolean): String =
        if (mils) "%04d mil".format(toMils(deg)) else "%03d°".format(normalize(deg).roundToInt() % 360)
}
