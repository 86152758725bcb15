package com.peldafen.sora.core.plan

import com.peldafen.sora.core.geo.RouteProfile
import kotlinx.serialization.Serializable

/**
 * Travel profile for plan legs; several entries can share one [RouteProfile] and vehicle profile,
 * differing in the BRouter preset.
 */
@Serializable
enum class PlanProfile(
    /** Short UI label. */
    val label: String,
    /** `BRouter` routing-profile name. */
    val brouter: String,
    /** Vehicle profile name (foot/bicycle/motorcar). */
    val appV: String,
    /** Whether to request the fastest path. */
    val appFast: Boolean,
    /** Matching [RouteProfile]. */
    val osrm: RouteProfile,
    /** Broad travel kind. */
    val kind: PlanKind,
) {
    HIKING("Hiking", "hiking-mountain", "foot", false, RouteProfile.FOOT, PlanKind.FOOT),

    /**
     * This shares foot routing with HIKING and differs only in label and preset.
     */
    WALKING("Walking", "hiking-beta", "foot", false, RouteProfile.FOOT, PlanKind.FOOT),

    TREKKING_BIKE("Bike", "trekking", "bicycle", false, RouteProfile.BIKE, PlanKind.BIKE),

    /**
     * This is the only bike entry that requests the fastest path.
     */
    ROAD_BIKE("Road bike", "fastbike", "bicycle", true, RouteProfile.BIKE, PlanKind.BIKE),

    MTB("Mountain bike", "mtb", "bicycle", false, RouteProfile.BIKE, PlanKind.BIKE),

    CAR("Car", "car-fast", "motorcar", true, RouteProfile.CAR, PlanKind.CAR),
    /**
     * The semicolon ends the entry list so the companion can follow.
     */
    ;

    companion object {
        /** Looks up by enum name; unknown or null → [HIKING]. */
        fun of(name: String?): PlanProfile = entries.firstOrNull { it.name == name } ?: HIKING
    }
}
