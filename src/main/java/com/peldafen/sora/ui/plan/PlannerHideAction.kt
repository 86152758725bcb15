package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

/**
 * The Planner's Hide action: calls [PlanSession.hide] on the given session.
 */
internal class PlannerHideAction(private val session: PlanSession) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a click lambda.
     */
    override fun invoke() = session.hide()
}
