package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

/**
 * The Planner's Redo action: calls [PlanSession.redo] on the given session.
 */
internal class PlannerRedoAction(private val session: PlanSession) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a click lambda.
     */
    override fun invoke() = session.redo()
}
