package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.BuiltStyle
import com.peldafen.sora.core.maps.PlanLayersJson
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.plan.EleSource
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.PlanState
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.RouteCorridor
import com.peldafen.sora.core.plan.SavedRoute
import com.peldafen.sora.ui.components.SectionCard
import kotlin.math.max

@Composable private fun SourcesCard(analysis: RouteAnalysis, draft: PlanDraft, session: PlanSession, settings: Settings) {
    // As a set, each engine is labelled and credited once even when it routed several legs.
    val engines = analysis.track.legEngines.toSet()
    SectionCard("Data and sources") {
        Text("Routing: " + engines.joinToString { it.label }, style = MaterialTheme.typography.bodyMedium)
        // Gaps of a metre or less are left out of the label.
        Text("Elevation: " + analysis.eleSource.label +
            (if (analysis.eleGapM > 1.0) " (estimated over " + Units.distance(analysis.eleGapM, settings.units) + ")" else ""),
            style = MaterialTheme.typography.bodyMedium)
        val routingCredit = buildList {
            if (Engine.BROUTER_APP in engines) add("Routes: BRouter app (offline), © OpenStreetMap contributors")
            if (Engine.BROUTER_WEB in engines) add("Routes: BRouter (brouter.de), © OpenStreetMap contributors")
            if (Engine.OSRM in engines) add("Routes © OpenStreetMap contributors, OSRM (FOSSGIS)")
            // Terrain is credited only when some elevation source was actually used.
            if (analysis.eleSource != EleSource.NONE) add("Terrain: AWS Terrain Tiles (SRTM and others)")
        }
        for (c in routingCredit) Text(c, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Keyed on analysis, so the area lookup runs again only when a new analysis arrives.
        val ext = remember(analysis) {
            // Sample the track down to roughly 400 points before looking up the areas it crosses.
            val t = analysis.track; val out = ArrayList<GeoPoint>()
            // Integer division gives 0 for tracks under 400 points, and a step of 0 would never
            // advance the loop, so the step is kept at 1 or more. For example, 1000 points give a
            // step of 2 and 500 samples.
            val step = max(1, t.n / 400)
            var i = 0
            while (i < t.n) { out.add(GeoPoint(t.lat[i], t.lon[i])); i += step }
            RouteCorridor.rd5Names(out)
        }
        // Without keys this is checked once while the card stays composed, so installing the app
        // meanwhile does not change the text.
        val app = remember { session.brouterApp.installed() }
        Spacer(Modifier.height(4.dp))
        Text(
            if (app) "Offline routing here needs these areas in the BRouter app: ${ext.joinToString()}."
            else "For routing without signal, install the free BRouter app and download ${ext.joinToString()}.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (!settings.planOnlineRouting)
            Text("Online routing is off (Settings → Route planner).", style = MaterialTheme.typography.bodySmall)
    }
}

private fun routeDetailPlanState(state: State<PlanState>): PlanState = state.value
private fun routeDetailSavedRoute(state: State<SavedRoute?>): SavedRoute? = state.value
private fun setRouteDetailIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun setRouteDetailPlacemark(state: MutableState<PlacemarkEntity?>, value: PlacemarkEntity?) { state.value = value }
private fun setRouteDetailLong(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun routeMiniMapStyle(state: State<BuiltStyle?>): BuiltStyle? = state.value
private fun routeMiniMapLayers(state: State<PlanLayersJson>): PlanLayersJson = state.value
