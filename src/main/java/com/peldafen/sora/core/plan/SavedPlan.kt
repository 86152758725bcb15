package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/**
 * The persisted form of a planned route: profile, anchors, per-leg modes and data, tags and an
 * optional start time.
 */
@Serializable
data class SavedPlan(
    /** Schema version. */
    val v: Int = VERSION,
    val profile: PlanProfile,
    val anchors: List<Anchor>,
    val modes: List<LegMode>,
    val legs: List<SavedLeg>,
    /** Tag maps; empty by default. */
    val tags: List<Map<String, String>> = emptyList(),
    /** Start time, or null when not set. */
    val startTime: Long? = null,
) {
    companion object {
        /**
         * Default for v, so newly built plans carry this schema version; decoded plans keep
         * whatever version was stored.
         */
        const val VERSION = 1
    }
}
