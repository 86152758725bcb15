package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

/**
 * The Planner's Clear action: calls [PlanSession.clear] on the given session.
 */
internal class PlannerClearAction(private val session: PlanSession) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a click lambda.
     */
    override fun invoke() = session.clear()
}
