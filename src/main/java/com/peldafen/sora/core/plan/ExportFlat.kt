package com.peldafen.sora.core.plan

// Flattens the plan for export; every leg must already be routed.
internal fun PlanState.flatForExport(): FlatPlan =
    PlanCodec.flatten(draft, legs.map { it.leg!! })
