package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

/** Coordinates in micro-degrees (roughly 11 cm steps), fine for matching legs. */
@Serializable
data class LegKey(
    val fromLat: Long, val fromLon: Long, val toLat: Long, val toLon: Long,
    val mode: LegMode, val profile: PlanProfile?
) {
    companion object {
        /**
         * Non-AUTO keys drop the profile, so straight and fixed legs share one entry across
         * profiles. Example: lat 51.5 becomes 51500000.
         */
        fun of(from: Anchor, to: Anchor, mode: LegMode, profile: PlanProfile) = LegKey(
            (from.lat * 1e6).roundToLong(), (from.lon * 1e6).roundToLong(),
            (to.lat * 1e6).roundToLong(), (to.lon * 1e6).roundToLong(),
            mode, if (mode == LegMode.AUTO) profile else null)   // profile only matters for auto
    }
}
