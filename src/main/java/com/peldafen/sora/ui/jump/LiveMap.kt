/*
 * Draws a heading-up map for the live jump screen, centred on the jumper. A JumpViewModel supplies
 * drop-zone areas and hazards, while a remembered list builds up the flown track from each new
 * position. A LaunchedEffect moves the camera whenever the position changes, choosing a zoom from
 * the jump phase and altitude. A remembered map of GeoJSON groups (areas, hazards, track, markers,
 * dashed lines and the jumper) is rebuilt when its keys change and passed to ParaMap.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.DzLayers
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle

/** Track-up map for the live jump screen. */
@Composable
fun LiveMap(live: LiveJumpState, settings: Settings, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = context.appContainer
    // The factory builds JumpViewModel from the app container; viewModel() calls it only when the
    // current owner holds no instance yet.
    val vm: JumpViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = JumpViewModel(container) as T
        },
    )
    val areas by vm.areas.collectAsState()
    val hazards by vm.hazards.collectAsState()
    val style by rememberMapStyle(settings)
    val ctrl = remember { ParaMapController() }
    val track = remember { mutableStateListOf<GeoPoint>() }
    val p = live.position

    // Keyed on the position, so it restarts on each new fix; the position is read again because
    // the effect body can run after the value has moved on.
    LaunchedEffect(p) {
        val pos = live.position ?: return@LaunchedEffect
        // Adds a point only if it is more than 8 m from the last one, so a fix 5 m away is dropped
        // and jitter while stationary does not grow the track.
        if (track.isEmpty() || GeoMath.distanceM(track.last(), pos) > 8.0) track.add(pos)
        // Caps the track at 4000 points by dropping the oldest, so the 4001st add removes the
        // first.
        if (track.size > 4000) track.removeAt(0)
        // Canopy below 600 m above ground gives 16; canopy higher gives 14.5; otherwise aglM above
        // 6000 gives 11, and anything else, such as freefall at 3000 m, gives 12.5.
        val zoom =
            when {
                live.phase == JumpPhase.CANOPY && live.heightAboveGroundM < 600.0 -> 16.0
                live.phase == JumpPhase.CANOPY -> 14.5
                live.aglM > 6000.0 -> 11.0
                else -> 12.5
            }
        // With no track heading the bearing falls back to 0, so the map turns north-up.
        ctrl.moveTo(pos, zoom, live.trackDeg ?: 0.0, animate = true)
    }

    // track.size is a key because adding to the list does not change its identity, so the groups
    // would otherwise not rebuild.
    val groups = remember(live.pattern, areas, hazards, track.size, p, live.navPoint, live.trackDeg) {
            buildMap {
                val markers = buildList {
                    live.target?.let { add(GeoJson.point(it, mapOf("color" to "#FF8A00", "radius" to 7, "label" to "Target"))) }
                    live.pattern?.let { add(GeoJson.point(it.entry, mapOf("color" to "#FFD600", "radius" to 6, "label" to "Pattern"))) }
                    (live.navPoint.takeIf { it != live.target })?.let {
                        add(GeoJson.point(it, mapOf("color" to "#34C759", "radius" to 7, "label" to live.navLabel)))
                    }
                }
                val me = buildList {
                    p?.let { pos ->
                        live.trackDeg?.let { hdg -> add(GeoJson.line(listOf(pos, GeoMath.destination(pos, hdg, 400.0)), mapOf("color" to "#00E5FF", "width" to 4))) }
                        add(GeoJson.point(pos, mapOf("color" to "#00E5FF", "radius" to 9, "stroke" to "#000000")))
                    }
                }
                val lines = buildList {
                    live.pattern?.let { add(GeoJson.line(it.points, mapOf("color" to "#FFFFFF", "width" to 3))) }
                    if (p != null && live.navPoint != null) add(GeoJson.line(listOf(p, live.navPoint), mapOf("color" to "#34C759", "width" to 3)))
                }
                put(MapStyleBuilder.Group.AREAS, DzLayers.areas(areas))
                put(MapStyleBuilder.Group.HAZARDS, DzLayers.hazards(hazards))
                // toList copies the snapshot state list, so the layer builder gets a fixed
                // snapshot of the track.
                put(MapStyleBuilder.Group.TRACKS, DzLayers.track(track.toList()))
                put(MapStyleBuilder.Group.MARKERS, GeoJson.collection(markers))
                put(MapStyleBuilder.Group.DASHED, GeoJson.collection(lines))
                put(MapStyleBuilder.Group.ME, GeoJson.collection(me))
            }
        }

    Box(modifier.background(Color(0xFF101418)), contentAlignment = Alignment.TopStart) {
        // With no position yet the camera centres on the target at zoom 12.
        ParaMap(style?.uri, ctrl, groups, Modifier, p ?: live.target, 12.0, false, orientation = "TRACK")
        // style stays null until the map style has loaded, so this placeholder shows over the map
        // until then.
        if (style == null) Text("Loading map…", color = Color.Gray, modifier = Modifier.align(Alignment.Center))
        Text(
            "Track-up · offline areas: Map ▸ ⬇",
            color = Color.White, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                .background(Color(0x99000000), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
