package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanLayersJson
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mapa del trazado, con el marcador del cursor. */
@Composable
private fun RouteMiniMap(planId: Long?, liveLayers: PlanLayersJson,
                         analysis: RouteAnalysis, draft: PlanDraft?,
                         settings: Settings, cursor: Int?) {
    val controller = remember { ParaMapController() }
    val style by rememberMapStyle(settings)
    val colorBy = PlanColorBy.of(settings.planColorBy)

    // Sin plan guardado se usan las capas en vivo; con plan guardado se parte de
    // capas vacías y se calculan en segundo plano.
    val layerInput = if (planId == null) liveLayers else PlanLayersJson.EMPTY
    val layers by produceState(layerInput, planId, liveLayers, analysis, colorBy) {
        value = if (planId == null) {
            liveLayers
        } else {
            // Layers for a saved plan are built off the main thread. Until they are ready, the
            // initial empty layers are shown.
            withContext(Dispatchers.Default) { planLayersFor(draft, analysis, colorBy) }
        }
    }

    val track = analysis.track
    // Recentrado cuando el estilo está listo.
    LaunchedEffect(style?.uri, track) {
        // Fitting waits for a loaded style and needs at least two points. It runs again when the
        // style URI or the track changes.
        if (style != null && track.n >= 2) {
            // Thins the track to about 300 points for fitting. For n = 1000, stride is 3, giving
            // 334 samples plus the last point.
            val stride = maxOf(1, track.n / 300)
            val indices = 0 until track.n step stride
            // The last point is appended because the stride may step past it. When the stride
            // already lands on n - 1, that point appears twice.
            val pts = indices.map { GeoPoint(track.lat[it], track.lon[it]) } +
                GeoPoint(track.lat[track.n - 1], track.lon[track.n - 1])
            controller.fit(pts, padding = 60)
        }
    }

    // Marcador del cursor.
    val cursorJson = remember(cursor, track) {
        // A cursor outside the track gives an empty marker rather than an index error.
        if (cursor == null || cursor !in 0 until track.n) GeoJson.EMPTY
        else GeoJson.collection(listOf(GeoJson.point(
            GeoPoint(track.lat[cursor], track.lon[cursor]),
            mapOf("color" to "#00E5FF", "radius" to 9, "stroke" to "#003040", "strokeWidth" to 3))))
    }

    ParaMap(
        styleUri = style?.uri,
        controller = controller,
        entries = mapOf(
            MapStyleBuilder.Group.PLAN_DASHED to layers.dashed,
            MapStyleBuilder.Group.PLAN to layers.solid,
            // Cursor actual (GeoJSON vacío si no hay).
            MapStyleBuilder.Group.MARKERS to cursorJson,
        ),
        modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp)),
        initialCenter = GeoPoint(track.lat[0], track.lon[0]),
        initialZoom = 12.0,
    )
}
