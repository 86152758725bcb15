package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.PlanState

/**
 * Saves the current planner route under [name], or under [defaultName] of
 * [state] when [name] is blank.
 */
internal suspend fun savePlan(
    session: PlanSession,
    name: String,
    state: PlanState,
) {
    // A blank or whitespace-only name falls back to defaultName; other names are saved untrimmed.
    session.save(name.ifBlank { defaultName(state) })
}
