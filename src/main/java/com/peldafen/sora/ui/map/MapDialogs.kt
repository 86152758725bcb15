/*
 * Dialogs and a bottom sheet shown over the map for place search, target finding, terrain and
 * contour settings, and saved workspaces. Each reads view-model state through collectAsState on
 * its StateFlows and sends user actions back through MapViewModel methods or the caller's
 * callbacks. Field text and small UI flags live in remember or rememberSaveable inside each
 * composable. The caller decides when to show each one and hides it again through onDismiss.
 */
package com.peldafen.sora.ui.map

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.geo.SearchResult
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.ui.mapcore.CameraInfo
import com.peldafen.sora.ui.places.NameDialog

import kotlin.math.abs

/**
 * Search sheet: local matches refresh as the query changes, and an online lookup runs when the
 * user submits. Picking a result hands it to onPick; results, progress and error text all come
 * from the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchSheet(vm: MapViewModel, settings: Settings, near: GeoPoint?, onPick: (SearchResult) -> Unit, onDismiss: () -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    val results by vm.searchResults.collectAsState()
    val searching by vm.searching.collectAsState()
    val message by vm.searchMessage.collectAsState()
    // instant part (coords + your places) updates as you type; the network part runs only on submit
    LaunchedEffect(query) { vm.search(query, near, online = false) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("Search", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Address, place, POI, or coordinates (52.1 4.3)") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search(query, near, online = true) }),
                singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Coordinates and your places match as you type. Press search to look online.",
                    Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // The button is disabled for a blank query and while a search is running, so it
                // cannot start a second online lookup while one is in progress.
                TextButton(onClick = { vm.search(query, near, online = true) }, enabled = query.isNotBlank() && !searching,
                    content = { Text("Search") })
            }
            if (searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // The list is capped at 480 dp high so a long result set scrolls inside the sheet rather
        // than growing it.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            // One SearchResultItem is built per recomposition from the current results, pick
            // callback, reference point and settings. Each lazy row calls its Content(i) within
            // the item scope through with(row).
            val row = SearchResultItem(results, onPick, near, settings)
            items(results.size) { i -> with(row) { Content(i) } }
            // The attribution note is added only when at least one result has the source string
            // "OpenStreetMap".
            if (results.any { it.source == "OpenStreetMap" }) item {
                Text("Labelled search by OpenStreetMap Nominatim — may take a moment; big jumps (e.g. another country) may not be found.",
                    Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Target finder: type coordinates, or enter a bearing and distance from where you're standing (or the
 * map centre). Shows the resolved point, your bearing/range to it, and the ground elevation there, with
 * actions to show it on the map, save it to places, or navigate to it.
 */
@Composable
fun TargetFinderDialog(
    settings: Settings,
    me: GeoPoint?,
    myElevationM: Double?,
    centre: GeoPoint?,
    elevationAt: suspend (GeoPoint) -> Double?,
    onNavigate: (NavTarget) -> Unit,
    onSave: (String, GeoPoint) -> Unit,
    onShow: (GeoPoint) -> Unit,
    onDismiss: () -> Unit,
) {
    var mode by rememberSaveable { mutableIntStateOf(0) } // 0 = coordinates, 1 = bearing + distance
    var coords by rememberSaveable { mutableStateOf("") }
    var bearing by rememberSaveable { mutableStateOf("") }
    var distance by rememberSaveable { mutableStateOf("") }
    // This defaults to measuring from the user only if a position was known at first composition;
    // the saved value then survives recreation.
    var useMe by rememberSaveable { mutableStateOf(me != null) }
    // Plain remember, not rememberSaveable, so an open name dialog closes after a configuration
    // change.
    var showSaveDialog by remember { mutableStateOf(false) }

    val metric = settings.units.altitude == AltitudeUnit.METERS
    val from = if (useMe) me else centre
    // The target is recomputed on every recomposition. Mode 0 parses the coordinate text, and mode
    // 1 projects a point from the chosen origin; either path yields null when input is incomplete
    // or invalid.
    val target: GeoPoint? = if (mode == 0) Coordinates.parse(coords) else {
        // Commas become dots so decimal-comma input parses, e.g. "45,5" becomes 45.5.
        val brg = bearing.replace(',', '.').toDoubleOrNull()
        // Distance is always passed to GeoMath in metres; in feet mode 1000 ft becomes 1000 /
        // 3.28084 ≈ 304.8 m.
        val dist = distance.replace(',', '.').toDoubleOrNull()?.let { if (metric) it else it / 3.28084 } // m (distance entered in the user's altitude unit)
        // The % 360 folds large bearings, e.g. 450 becomes 90; a negative value keeps its sign
        // (-90 stays -90). Zero or negative distance, or no origin, gives no target.
        if (from != null && brg != null && dist != null && dist > 0) GeoMath.destination(from, brg % 360, dist) else null
    }
    var targetEle by remember { mutableStateOf<Double?>(null) }
    // The lookup runs again whenever the target changes, and any exception becomes null. The
    // earlier elevation stays on screen until the new result is assigned.
    LaunchedEffect(target) { targetEle = target?.let { runCatching { elevationAt(it) }.getOrNull() } }

    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Target finder") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TabRow(selectedTabIndex = mode) {
                    Tab(selected = mode == 0, onClick = { mode = 0 }, text = { Text("Coordinates") })
                    Tab(selected = mode == 1, onClick = { mode = 1 }, text = { Text("Bearing & distance") })
                }
                if (mode == 0) {
                    OutlinedTextField(coords, { coords = it }, Modifier.fillMaxWidth(), label = { Text("Lat, lon or MGRS") })
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(selected = useMe, onClick = { useMe = true }, label = { Text("From me") }, enabled = me != null)
                        FilterChip(selected = !useMe, onClick = { useMe = false }, label = { Text("From map centre") })
                    }
                    OutlinedTextField(bearing, { bearing = it }, label = { Text("Bearing (deg)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    OutlinedTextField(distance, { distance = it }, label = { Text("Distance (${if (metric) "m" else "ft"})") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
                if (target == null) {
                    // This separates text that failed to parse from fields that are simply empty.
                    Text(if (mode == 0 && coords.isNotBlank()) "Not recognised as a position" else "Enter a target",
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(Coordinates.format(target, CoordFormat.of(settings.coordFormat)), fontWeight = FontWeight.SemiBold)
                    // Range and bearing are always measured from the user's own position, even
                    // when the target was projected from the map centre.
                    me?.let { Text("From you: ${Units.distance(GeoMath.distanceM(it, target), settings.units)} at ${Units.bearing(GeoMath.bearingDeg(it, target))}") }
                    targetEle?.let { e ->
                        val vs = myElevationM?.let { e - it }
                        Text("Elevation ${Units.altitudeFromMeters(e, settings.units)}" +
                            (vs?.let { " (${if (it >= 0) "+" else "−"}${Units.altitudeFromMeters(abs(it), settings.units)} vs you)" } ?: ""))
                    }
                }
            }
        },
        confirmButton = { Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = { target?.let(onShow) }, enabled = target != null, content = { Text("Show") })
            TextButton(onClick = { showSaveDialog = true }, enabled = target != null, content = { Text("Save") })
            // Navigation always uses the fixed label "Target"; saving goes through a name dialog
            // instead.
            Button(onClick = { target?.let { onNavigate(NavTarget("Target", it)) } }, enabled = target != null, content = { Text("Navigate") })
        } },
        dismissButton = { TextButton(onDismiss, content = { Text("Cancel") }) })

    // The name dialog is shown only while a target exists. If the target goes null, the flag stays
    // set, so the dialog reappears once a valid target returns.
    if (showSaveDialog && target != null) {
        NameDialog("Save waypoint", "Target", onDismiss = { showSaveDialog = false }, onSave = { name ->
            onSave(name, target); showSaveDialog = false
        })
    }
}

/**
 * Terrain dialog: contour toggle and interval, terrain download for the current view, and import
 * of elevation files. Import progress arrives through terrainMessage, which also drives the
 * refresh of the imported-file list.
 */
@Composable
fun TerrainDialog(vm: MapViewModel, settings: Settings, camera: CameraInfo?, onDismiss: () -> Unit) {
    val message by vm.terrainMessage.collectAsState()
    // The list starts from whatever the view model reports as already imported.
    var files by remember { mutableStateOf(vm.importedHgt()) }
    // A cancelled picker returns an empty list, which is ignored, so no import starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) vm.importHgt(uris) }
    // Keyed on the message, the list reloads only when the message value actually changes.
    LaunchedEffect(message) { files = vm.importedHgt() }   // refresh list after import
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Terrain & contours") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show contour lines", Modifier.weight(1f)); Switch(settings.showContours, { vm.setContours(it) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each chip selects one fixed interval in metres and is highlighted when it equals
                // the stored setting.
                for (m in listOf(10, 20, 50, 100)) FilterChip(selected = settings.contourIntervalM == m, onClick = { vm.setContourInterval(m) }, label = { Text("$m m") })
            }
            Text("Contours appear from zoom 12. Terrain: AWS Terrain Tiles (Mapzen/NASA SRTM, open data), cached for offline use.",
                style = MaterialTheme.typography.bodySmall)
            // Prefetch needs the current camera, so the button is disabled until one is known.
            OutlinedButton(onClick = { vm.prefetchTerrain(camera) }, enabled = camera != null, content = { Text("Download terrain for this view") })
            OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, content = { Text("Import own elevation (.hgt / .zip)") })
            if (files.isNotEmpty()) Text("Imported: ${files.joinToString()}", style = MaterialTheme.typography.bodySmall)
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        } },
        confirmButton = { TextButton(onDismiss, content = { Text("Done") }) })
}

/**
 * Workspaces dialog that lists saved workspaces, applies or deletes them, and saves the current
 * view under a new name.
 */
@Composable
fun WorkspacesDialog(vm: MapViewModel, camera: CameraInfo?, onApply: (GeoPoint?, Double?, Double?) -> Unit, onDismiss: () -> Unit) {
    val list by vm.workspaces.collectAsState()
    var save by remember { mutableStateOf(false) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text("Workspaces") },
        text = { Column {
            Text("A workspace remembers the base map, overlays, view, grid and which place folders are shown.",
                style = MaterialTheme.typography.bodySmall)
            if (list.isEmpty()) Text("None saved yet.", Modifier.padding(vertical = 8.dp))
            list.forEach { ws -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping a name applies the workspace, passing onApply so the caller can move the
                // view, then closes the dialog.
                Text(ws.name, Modifier.weight(1f).clickable { vm.applyWorkspace(ws, onApply); onDismiss() }.padding(vertical = 12.dp))
                // Deleting leaves the dialog open; the list updates through the collected
                // workspaces flow.
                TextButton(onClick = { vm.deleteWorkspace(ws) }, content = { Text("Delete") })
            } }
        } },
        confirmButton = { Button(onClick = { save = true }, content = { Text("Save current view") }) },
        dismissButton = { TextButton(onDismiss, content = { Text("Close") }) })
    // The name field starts empty, and the save passes the current camera, which may be null.
    if (save) NameDialog("Save workspace", "", onDismiss = { save = false }, onSave = { vm.saveWorkspace(it, camera); save = false })
}
