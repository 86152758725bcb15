/*
 * Lets the user pick which offline-allowed base maps and overlays, what maximum zoom, hillshade
 * and terrain to download along a route, shows an estimated tile count and size, and starts the
 * work in prefetchAndDownloadRouteMaps. The route's map area is recomputed off the main thread
 * whenever the analysis or the maximum zoom changes, and the estimate is redrawn from it together
 * with the current picks on each recomposition. Chip and switch choices live in local state that
 * is handed to the download call when Download is pressed.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.maps.RouteMapArea
import com.peldafen.sora.core.plan.RouteAnalysis
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sheet that downloads the maps along a route for offline use: which base maps and overlays, how
 * much detail, hillshade, and the terrain under the route, with the expected size. The work is
 * [prefetchAndDownloadRouteMaps]; progress and failures come back through [onMessage].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteMapsSheet(
    analysis: RouteAnalysis,
    title: String,
    settings: Settings,
    onDismiss: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // The app container is passed on to the download call.
    val container = LocalContext.current.appContainer
    // Work launched in this scope is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The custom sources key the catalogue lookups below, so the lists are rebuilt only when they
    // change.
    val custom = settings.customSources
    // Only sources whose terms allow saving them are offered.
    val bases = remember(custom) { MapCatalog.bases(custom).filter { it.offlineAllowed } }
    // Overlays are filtered by offlineAllowed the same way as the base maps.
    val overlays = remember(custom) { MapCatalog.overlays(custom).filter { it.offlineAllowed } }
    // The elevation source is looked up without the offlineAllowed filter, and the hillshade
    // switch shows only when it is found.
    val dem = remember(custom) { MapCatalog.find(MapCatalog.DEM_ID, custom) }
    // The base shown on the map is picked first when it may be saved.
    val chosenBases = remember {
        // The map's current base is preselected if it is among the offered bases, otherwise the
        // first offered base; setOfNotNull gives an empty set when none is offered. Without keys,
        // this first pick does not follow later settings changes.
        mutableStateOf(setOfNotNull((bases.firstOrNull { it.id == settings.mapConfig.baseId } ?: bases.firstOrNull())?.id))
    }
    // Defaults: no overlays, hillshade off, terrain on, maximum zoom 15.
    val chosenOverlays = remember { mutableStateOf(emptySet<String>()) }
    val hillshade = remember { mutableStateOf(false) }
    var terrain by remember { mutableStateOf(true) }
    var maxZ by remember { mutableIntStateOf(15) }
    // produceState keeps its previous value when analysis or maxZ change, so the old estimate
    // stays on screen until the new area arrives; it is null only before the first result.
    val area by produceState<RouteMapArea?>(null, analysis, maxZ) {
        // The area computation runs on Dispatchers.Default to keep it off the main thread.
        value = withContext(Dispatchers.Default) { routeMapAreaAround(analysis, MAP_BUFFER_M, maxZ) }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Maps for offline use", style = MaterialTheme.typography.titleMedium)
            Text("Along “$title”", style = MaterialTheme.typography.bodySmall)
            Text("Base maps", style = MaterialTheme.typography.labelLarge)
            // Each chip flips its id in the chosen set through toggle.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                bases.forEach { s ->
                    FilterChip(
                        selected = s.id in chosenBases.value,
                        onClick = { chosenBases.value = chosenBases.value.toggle(s.id) },
                        label = { Text(s.name) },
                    )
                }
            }
            // The overlays row is omitted when no overlay may be saved.
            if (overlays.isNotEmpty()) {
                Text("Overlays", style = MaterialTheme.typography.labelLarge)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    overlays.forEach { s ->
                        FilterChip(
                            selected = s.id in chosenOverlays.value,
                            onClick = { chosenOverlays.value = chosenOverlays.value.toggle(s.id) },
                            label = { Text(s.name) },
                        )
                    }
                }
            }
            Text("Detail", style = MaterialTheme.typography.labelLarge)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Changing the zoom chip changes maxZ, which restarts the area computation.
                listOf(13, 14, 15, 16).forEach { z ->
                    FilterChip(selected = maxZ == z, onClick = { maxZ = z }, label = { Text("Zoom $z") })
                }
            }
            // The hillshade switch is shown only when an elevation source was found.
            if (dem != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hillshade", Modifier.weight(1f))
                    Switch(checked = hillshade.value, onCheckedChange = { hillshade.value = it })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Terrain along the route (offline heights)", Modifier.weight(1f))
                Switch(checked = terrain, onCheckedChange = { terrain = it })
            }
            // Bases first, then overlays; this list drives the estimate and whether any tiles are
            // requested.
            val picked = bases.filter { it.id in chosenBases.value } + overlays.filter { it.id in chosenOverlays.value }
            area?.let { a ->
                val (tiles, bytes) = a.estimate(MIN_ZOOM, maxZ, picked)
                Text(
                    String.format(Locale.US, "About %,d tiles, %.0f MB", tiles, bytes / 1e6),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Download is enabled when terrain is on or at least one base is picked; overlays
            // alone with terrain off leave it disabled.
            Button(
                onClick = {
                    scope.launch {
                        // The chip and hillshade state holders are passed as they are, not their
                        // current values.
                        prefetchAndDownloadRouteMaps(
                            terrain, container, analysis, TERRAIN_BUFFER_M, picked.isNotEmpty(), area,
                            onMessage, onDismiss, title, MIN_ZOOM, maxZ, bases, overlays, dem,
                            chosenBases, chosenOverlays, hillshade,
                        )
                    }
                },
                enabled = terrain || chosenBases.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Download") }
            Spacer(Modifier.padding(8.dp))
        }
    }
}

/**
 * Returns a new set rather than changing this one, so assigning it to the state holder registers
 * as a change and recomposes the chips.
 */
private fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id

/** Metres of map kept on each side of the route. */
private const val MAP_BUFFER_M = 1000.0

/** Metres of terrain kept on each side of the route. */
private const val TERRAIN_BUFFER_M = 1500.0

/** Overview zoom the downloads start from. */
private const val MIN_ZOOM = 8
