/*
 * Prefetches route terrain when asked, then starts downloads for the selected map layers, posts
 * one summary message and dismisses the sheet. Terrain prefetch sits outside the failure handling,
 * so its exceptions propagate and skip the dismissal. The selection states are only read.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.RouteMapArea
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.map.downloadRouteMaps

/**
 * Prefetches the route's terrain if wanted, then runs the chosen-layer map download, notifying
 * progress via [notify], and finally dismisses the sheet.
 */
internal suspend fun prefetchAndDownloadRouteMaps(
    wantTerrain: Boolean,
    container: AppContainer,
    analysis: RouteAnalysis,
    terrainBufferM: Double,
    hasMaps: Boolean,
    area0: RouteMapArea?,
    notify: (String) -> Unit,
    onDismiss: () -> Unit,
    name: String,
    minZ: Int,
    maxZ: Int,
    bases: List<MapSource>,
    overlays: List<MapSource>,
    dem: MapSource?,
    chosenBases: MutableState<Set<String>>,
    chosenOverlays: MutableState<Set<String>>,
    hillshade: MutableState<Boolean>,
) {
    // Tile count from the prefetch; it stays zero when terrain is not wanted, which leaves terrain
    // out of the summary.
    val terrainTiles = if (wantTerrain) container.planner.prefetchTerrain(analysis, terrainBufferM) else 0
    val area = area0
    // A failed download start is reported and treated as no maps downloaded.
    val downloaded = runCatching {
        if (!hasMaps || area == null) {
            emptyList()
        } else {
            // Only layers whose ids are selected are passed, and hillshade is requested only when
            // it is on and a DEM source exists.
            container.downloadRouteMaps(name, area, minZ, maxZ, bases.filter { it.id in chosenBases.value },
                overlays.filter { it.id in chosenOverlays.value }, hillshade.value && dem != null,
            ) { error -> notify("Map download failed: $error") }
        }
    }.getOrElse {
        notify("Couldn't start the map download: ${it.message}")
        emptyList()
    }

    val parts = buildList {
        // One downloaded item gives "1 map", three give "3 maps"; an empty result adds nothing.
        downloaded.takeIf { it.isNotEmpty() }?.let { add("${it.size} map${if (it.size == 1) "" else "s"}") }
        if (terrainTiles > 0) add("the terrain")
    }
    // Two maps plus terrain tiles read "Downloading 2 maps and the terrain…"; with neither, no
    // message is sent.
    if (parts.isNotEmpty()) notify("Downloading ${parts.joinToString(" and ")} along the route. Progress: Map → Offline.")
    onDismiss()
}
