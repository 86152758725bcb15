package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.plan.PlanSession

/**
 * The Planner's Undo action: calls [PlanSession.undo] on the given session.
 */
internal class PlannerUndoAction(private val session: PlanSession) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a click lambda.
     */
    override fun invoke() = session.undo()
}
