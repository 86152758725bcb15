package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/** One cached leg solution. */
@Serializable
data class SavedLeg(
    /** Which engine derived this. */
    val engine: Engine,
    /** Start waypoint index. */
    val start: Int,
    /** End waypoint index. */
    val end: Int,
    /** The intervals along the leg. */
    val runs: List<TagRun>,
    /** Seconds the engine reported for the whole leg, or null when it has none. */
    val routerTimeS: Double? = null,
    /** Free-form note carried with the leg. */
    val note: String? = null,
)
