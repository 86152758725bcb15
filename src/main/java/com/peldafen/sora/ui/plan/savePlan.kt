/*
 * Saves the plan under name, or under title if name is blank.
 */
package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

internal suspend fun savePlan(
    planner: PlanSession,
    name: String,
    title: String
) {
    planner.save(name.ifBlank { title })
}
