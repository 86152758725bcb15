package com.peldafen.sora.core.plan

/**
 * Model knobs for analysis.
 */
data class AnalyzeOptions(
    val profile: PlanProfile,
    val timeModel: TimeModel = TimeModel.DIN,
    /** User walking pace factor (1.0 = normal). */
    val pace: Double = 1.0,
)
