/*
 * Builds the layers JSON from the plan's draft, routed legs, analysis and selection, coloured by
 * the given mode.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanLayers
import com.peldafen.sora.core.maps.PlanLayersJson

internal fun layersJson(
    p: PlanState,
    by: PlanColorBy,
): PlanLayersJson = PlanLayers.build(p.draft, p.routedLegs, p.analysis, by, p.selected, null)
