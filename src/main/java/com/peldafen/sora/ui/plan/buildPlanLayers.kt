/*
 * Builds map layer JSON for a plan draft and optional route analysis, coloured by the chosen mode.
 */
package com.peldafen.sora.ui.plan

import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanLayers
import com.peldafen.sora.core.maps.PlanLayersJson
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis

internal fun buildPlanLayers(draft: PlanDraft, analysis: RouteAnalysis?, colorBy: PlanColorBy): PlanLayersJson? {
    // The second argument is always an empty list, and the last two are null.
    return PlanLayers.build(draft, emptyList(), analysis, colorBy, null, null)
}
