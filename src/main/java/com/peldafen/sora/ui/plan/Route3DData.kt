/*
 * Turns a route analysis and its draft into 3D render data and publishes the data's JSON through
 * the server's data holder before returning it. The render base and exaggeration are read from
 * Compose state at call time, so each call snapshots their current values. The data also carries a
 * credit line built from the engines the track's legs used.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.web.Plan3dBase
import com.peldafen.sora.core.plan.web.Plan3dData
import com.peldafen.sora.core.plan.web.Plan3dServer

/**
 * Builds the analyzed route's 3D data at the current render base and exaggeration, hands its JSON
 * to [server] and returns it.
 */
internal fun buildRoute3DData(
    analysis: RouteAnalysis,
    draft: PlanDraft,
    settings: Settings,
    base: MutableState<Plan3dBase>,
    exaggeration: MutableFloatState,
    server: Plan3dServer,
): Plan3dData {
    // Credit only the routing engines the track's legs actually used.
    val engines = analysis.track.legEngines.toSet()
    // Terrain credit always comes first, and each engine adds at most one entry, since null
    // entries are dropped. With only OSRM legs, for example, the result is two parts joined by a
    // middle dot.
    val attribution = listOfNotNull(
        "Terrain: AWS Terrain Tiles",
        if (Engine.BROUTER_WEB in engines) "Routes: BRouter (brouter.de), \u00a9 OpenStreetMap contributors" else null,
        if (Engine.BROUTER_APP in engines) "Routes: BRouter app (offline), \u00a9 OpenStreetMap contributors" else null,
        if (Engine.OSRM in engines) "Routes \u00a9 OpenStreetMap contributors, OSRM (FOSSGIS)" else null,
    ).joinToString(" \u00b7 ")
    // The lookup lambda resolves map ids against the catalog together with the user's custom
    // sources from settings.
    val data = Plan3dData.build(
        analysis,
        draft,
        PlanColorBy.of(settings.planColorBy),
        base.value,
        exaggeration.floatValue.toDouble(),
        { id -> MapCatalog.find(id, settings.customSources) },
        attribution,
    )
    // This overwrites whatever JSON the server held, and the full data object is still returned to
    // the caller.
    server.data.set(data.json)
    return data
}
