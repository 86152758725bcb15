package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/**
 * The authoring plan being edited. [modes] parallels the leg gaps: leg i (anchors i→i+1)
 * uses modes[i], falling back to AUTO when no mode is stored for it.
 */
@Serializable
data class PlanDraft(
    val v: Int = 1,
    val profile: PlanProfile = PlanProfile.HIKING,
    val anchors: List<Anchor> = emptyList(),
    val modes: List<LegMode> = emptyList(),
    val startTime: Long? = null,
    val name: String? = null,
    val sourcePlacemarkId: Long? = null,
    val nextId: Long = 1,
) {
    /**
     * An empty draft gives 0, not -1; three anchors give two legs.
     */
    val legCount: Int get() = (anchors.size - 1).coerceAtLeast(0)

    /**
     * Any index past the end of modes, including negatives, reads as AUTO, so modes may be shorter
     * than legCount.
     */
    fun modeOf(leg: Int): LegMode = modes.getOrNull(leg) ?: LegMode.AUTO
}
