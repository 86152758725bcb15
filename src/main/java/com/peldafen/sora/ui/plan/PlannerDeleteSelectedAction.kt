package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

/**
 * The Planner's "delete the selected waypoint" action: calls
 * [PlanSession.deleteSelected] on the given session.
 */
internal class PlannerDeleteSelectedAction(private val session: PlanSession) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a click lambda.
     */
    override fun invoke() = session.deleteSelected()
}
