package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/**
 * The planner's process-death backstop as written to `plan/draft.json`: the draft, the legs that
 * were already routed (keyed, so they seed the cache on restore) and the panel state.
 */
@Serializable
data class DraftFile(
    /** Schema version; [PlanCodec.decodeDraft] only accepts 1. */
    val v: Int = 1,
    val draft: PlanDraft,
    val legs: List<SavedLegEntry> = emptyList(),
    val visible: Boolean = false,
    val drawMode: LegMode = LegMode.AUTO,
    val dirty: Boolean = false,
)
