/*
 * Builds share summary figures from a jump row and its phase-tagged track points. Track points are
 * grouped by phase string, and the canopy glide comes from summed point-to-point distance over the
 * altitude lost. Altitudes prefer the row's feet values, while peak descent prefers the track.
 */
package com.peldafen.sora.core.share

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity

/**
 * Summary figures for a shared jump: altitudes, time aloft, descent rate, and the canopy glide.
 * Computed from the jump row plus its track.
 */
data class ShareStats(
    val exitAltM: Double?,
    val deployAltM: Double?,
    val freefallS: Int?,
    val canopyS: Int?,
    val maxFallMps: Double?,
    val avgFallMps: Double?,
    val canopyDistanceM: Double?,
    val glide: Double?,
    val landingToTargetM: Double?,
) {
    companion object {
        fun from(jump: JumpEntity, track: List<TrackPointEntity>): ShareStats {
            val freefall = track.filter { it.phase == "FREEFALL" }
            val canopy = track.filter { it.phase == "CANOPY" }
            val canopyStart = track.indexOfFirst { it.phase == "CANOPY" }
            // A missing LANDED phase gives -1, which becomes null so the canopy span runs to the
            // last point.
            val landedIdx = track.indexOfFirst { it.phase == "LANDED" }.takeIf { it >= 0 }
            val canopyEnd = landedIdx ?: track.lastIndex

            var canopyDistanceM: Double? = null
            var glide: Double? = null
            // Needs a CANOPY point and at least one later point; otherwise distance and glide stay
            // null.
            if (canopyStart >= 0 && canopyEnd > canopyStart) {
                var horizontal = 0.0
                // Sums every consecutive segment in the span, including any non-CANOPY points
                // inside it.
                for (i in canopyStart + 1..canopyEnd) {
                    horizontal += GeoMath.distanceM(
                        track[i - 1].latitude, track[i - 1].longitude,
                        track[i].latitude, track[i].longitude,
                    )
                }
                // For example, 900 m AGL at canopy start and 0 at the end, with 2700 m horizontal,
                // gives a glide of 3.0.
                val altDrop = track[canopyStart].aglM - track[canopyEnd].aglM
                canopyDistanceM = horizontal
                // Drops of 10 m or less leave glide null rather than dividing by a tiny height.
                glide = if (altDrop > 10.0) horizontal / altDrop else null
            }

            // Feet to metres.
            val exitAltM = jump.exitAltitudeFt?.let { it / 3.28084 } ?: freefall.firstOrNull()?.aglM
            val deployAltM = jump.deployAltitudeFt?.let { it / 3.28084 } ?: canopy.firstOrNull()?.aglM
            // Prefer the track's measured peak; fall back to the row's max descent rate.
            val maxFallMps = freefall.minOfOrNull { it.verticalSpeedMps }
                ?.let { -it }
                ?.takeIf { it > 0 }
                ?: jump.maxDescentRateMps
            // Descent speeds are negative, so negating gives positive rates; an empty freefall
            // yields null.
            val avgFall = freefall.takeIf { it.isNotEmpty() }?.map { -it.verticalSpeedMps }?.average()

            return ShareStats(
                exitAltM = exitAltM,
                deployAltM = deployAltM,
                freefallS = jump.freefallSeconds,
                canopyS = jump.canopySeconds,
                maxFallMps = maxFallMps,
                avgFallMps = avgFall,
                canopyDistanceM = canopyDistanceM,
                glide = glide,
                landingToTargetM = jump.distanceToTargetM,
            )
        }
    }
}
