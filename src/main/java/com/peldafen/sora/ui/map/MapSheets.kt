/*
 * Builds two modal bottom sheets for the map screen: one picks and styles map layers and adds the
 * user's own map sources, the other downloads and manages offline areas. Both read their state
 * from the given Settings and from the view model's flows. They send every change back through
 * MapViewModel calls or caller callbacks instead of keeping it, so they redraw whenever new
 * settings or toggles are passed in. A layer's look is edited through folded slider groups that
 * report a value only when a drag ends. The offline sheet works out a bounding box and shows an
 * OfflineMaps estimate before it allows a download, then lists the stored areas with their
 * actions.
 */
package com.peldafen.sora.ui.map

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.LayerLook
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.maps.OfflineArea
import com.peldafen.sora.core.maps.OfflineMaps
import com.peldafen.sora.core.maps.SourceKind
import com.peldafen.sora.ui.mapcore.CameraInfo

/** A switch with its label, filling the row. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes all the row width the switch does not need, so the switch sits at the
        // right edge whatever the label length.
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * Layers: the base map, overlays (each with its look) and hillshade (kept in settings), the drop
 * zone's layers (radar, satellite infrared, hazards, last jump track), and the user's own map
 * sources (tile URLs and MBTiles files).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LayersSheet(
    vm: MapViewModel,
    settings: Settings,
    layers: DzLayerToggles,
    onLayers: (DzLayerToggles) -> Unit,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val config = settings.mapConfig
    val custom = settings.customSources
    // Plain remember, not rememberSaveable, so the add-source dialog closes again if the activity
    // is recreated.
    var adding by remember { mutableStateOf(false) }
    val hazardsLoading by vm.hazardsLoading.collectAsState()
    // Keyed on vm so the same click handler is kept across recompositions and is rebuilt only when
    // the view model changes.
    val refreshHazards = remember(vm) { RefreshHazardsFunction(vm) }
    // A null uri means the picker was cancelled, and then nothing is imported.
    val mbtiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Tries the provider's display name first. If the query throws, returns no cursor or
            // an empty cursor, or the name is null, it falls back to the uri's last path segment,
            // then to an empty string.
            val name = runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment.orEmpty()
            // A display name of "alps.mbtiles" becomes "alps", while a name without that suffix is
            // kept as it is. Imports always go in as a base map, and onDone is handed onMessage so
            // the result text reaches the caller.
            vm.importMbtiles(uri, name.removeSuffix(".mbtiles"), overlay = false, onDone = onMessage)
        }
    }
    // skipPartiallyExpanded opens the sheet at full height straight away, without the half-open
    // step.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Layers", style = MaterialTheme.typography.titleLarge)
            Text("Base map", style = MaterialTheme.typography.titleMedium)
            // groupBy keeps categories in the order they first appear, and sources in catalog
            // order within each category.
            MapCatalog.bases(custom).groupBy { it.category }.forEach { (category, sources) ->
                Text(category, style = MaterialTheme.typography.labelMedium)
                sources.forEach { src ->
                    Row(Modifier.fillMaxWidth().clickable { vm.setBase(src.id) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = config.baseId == src.id, onClick = { vm.setBase(src.id) })
                        Text(src.name, Modifier.weight(1f))
                        // Only user-added sources offer removal, and removal is left entirely to
                        // the view model.
                        if (src.custom) TextButton(onClick = { vm.removeCustomSource(src) }) { Text("Remove") }
                    }
                }
            }
            LookControls("Base map look", config.baseLook) { vm.setBaseLook(it) }
            Text("Overlays", style = MaterialTheme.typography.titleMedium)
            MapCatalog.overlays(custom).forEach { src ->
                val shown = config.overlays.firstOrNull { it.sourceId == src.id }
                val on = shown != null
                Row(Modifier.fillMaxWidth().clickable { vm.toggleOverlay(src.id) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = on, onCheckedChange = { vm.toggleOverlay(src.id) })
                    Text(src.name, Modifier.weight(1f))
                    if (src.custom) TextButton(onClick = { vm.removeCustomSource(src) }) { Text("Remove") }
                }
                // Look controls are composed only for overlays that are shown, because hidden ones
                // have no entry holding a look.
                if (shown != null) LookControls("Look of ${src.name}", shown.look) { vm.setOverlayLook(src.id, it) }
            }
            SwitchRow("Hillshade", config.hillshade) { vm.setHillshade(it) }
            Text("Drop zone", style = MaterialTheme.typography.titleMedium)
            // These toggles are not stored here: each switch passes onLayers a copy of layers with
            // one field changed, so the caller owns the state and the sheet shows whatever it is
            // given next.
            SwitchRow("Rain radar", layers.radar) { onLayers(layers.copy(radar = it)) }
            SwitchRow("Satellite infrared", layers.ir) { onLayers(layers.copy(ir = it)) }
            SwitchRow("Hazards (power lines, water)", layers.hazards) { onLayers(layers.copy(hazards = it)) }
            SwitchRow("Last jump track", layers.track) { onLayers(layers.copy(track = it)) }
            SwitchRow("Wind at exit altitude", layers.wind) { onLayers(layers.copy(wind = it)) }
            SwitchRow("Landing pattern", layers.pattern) { onLayers(layers.copy(pattern = it)) }
            SwitchRow("Spot: exit, opening and jump run", layers.spot) { onLayers(layers.copy(spot = it)) }
            // Disabled while hazardsLoading is true, so a refresh cannot be started again until
            // the running one ends.
            OutlinedButton(onClick = refreshHazards, enabled = !hazardsLoading) { Text("Refresh hazards") }
            if (hazardsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { adding = true }, content = addTileUrlWms)
                // Opens the system document picker for any file type, and its result goes to the
                // mbtiles launcher above.
                OutlinedButton(onClick = { mbtiles.launch(arrayOf("*/*")) }, content = importMbTiles)
            }
        }
    }
    // The dialog sits outside the sheet. Sources added from it are always stored with
    // offlineAllowed = false, and the dialog closes after each add.
    if (adding) AddSourceDialog(
        onAdd = { name, url, maxZoom, overlay -> vm.addCustomSource(name, url, maxZoom, overlay, offlineAllowed = false); adding = false },
        onDismiss = { adding = false },
    )
}

/**
 * The look of one map layer ([LayerLook]): opacity, contrast, saturation, brightness range and hue
 * rotation, folded behind [title] so the sheet stays short.
 */
@Composable
private fun LookControls(title: String, look: LayerLook, onChange: (LayerLook) -> Unit) {
    // Keyed on title, so each layer keeps its own open flag across recreation, and two layers with
    // the same title share one.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    TextButton(onClick = { open = !open }) { Text(title) }
    // While folded, returning here leaves the sliders out of composition altogether.
    if (!open) return
    // Each slider copies the whole look with one field replaced. Ranges are 0..1 for opacity and
    // brightness, -1..1 for contrast and saturation, and 0..360 for hue.
    LookSlider("Opacity", look.opacity, 0f..1f) { onChange(look.copy(opacity = it)) }
    LookSlider("Contrast", look.contrast, -1f..1f) { onChange(look.copy(contrast = it)) }
    LookSlider("Saturation", look.saturation, -1f..1f) { onChange(look.copy(saturation = it)) }
    LookSlider("Brightness min", look.brightnessMin, 0f..1f) { onChange(look.copy(brightnessMin = it)) }
    LookSlider("Brightness max", look.brightnessMax, 0f..1f) { onChange(look.copy(brightnessMax = it)) }
    LookSlider("Hue rotation", look.hueRotate, 0f..360f) { onChange(look.copy(hueRotate = it)) }
}

/**
 * One labelled slider of [LookControls]. The value follows the finger locally and is handed on
 * when the drag ends, so settings are written once a drag rather than on every move.
 */
@Composable
private fun LookSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // Keyed on value: when a new value comes back from settings, the local state restarts from it.
    // During a drag only current changes.
    var current by remember(value) { mutableFloatStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed label width lines up the slider tracks of all rows.
        Text(label, Modifier.width(112.dp), style = MaterialTheme.typography.bodySmall)
        Slider(
            value = current,
            onValueChange = { current = it },
            modifier = Modifier.weight(1f).semantics { contentDescription = label },
            valueRange = range,
            onValueChangeFinished = { onChange(current) },
        )
    }
}

/** A map source from a tile URL template ({z}/{x}/{y}), as a base or an overlay. */
@Composable
private fun AddSourceDialog(onAdd: (String, String, Int, Boolean) -> Unit, onDismiss: () -> Unit) {
    // rememberSaveable keeps the typed fields when the dialog is recreated.
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    // The zoom is kept as text for the field. At confirm, "17" becomes 17, while "" or "1a" falls
    // back to 19.
    var maxZoom by rememberSaveable { mutableStateOf("19") }
    var overlay by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = addMapSourceTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = nameLabel, singleLine = true)
                OutlinedTextField(url, { url = it }, label = tileUrlLabel, singleLine = true)
                OutlinedTextField(maxZoom, { maxZoom = it }, label = maxZoomLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                SwitchRow("Overlay", overlay) { overlay = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAdd(name, url, maxZoom.toIntOrNull() ?: 19, overlay) }, enabled = url.contains("{z}"), content = addButtonLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    )
}

/**
 * Offline areas: download the current view or the area around the drop zone with the active map
 * setup, and pause, resume, show or delete what was downloaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OfflineSheet(
    vm: MapViewModel,
    settings: Settings,
    camera: CameraInfo?,
    dz: DropZoneEntity?,
    onShow: (OfflineArea) -> Unit,
    onDismiss: () -> Unit,
) {
    val areas by vm.offlineAreas.collectAsState()
    var name by rememberSaveable { mutableStateOf("") }
    // Starts on the drop zone only when there is no camera view but a drop zone is known. Being
    // saveable, the choice stays the same if a camera view turns up later.
    var aroundDz by rememberSaveable { mutableStateOf(camera == null && dz != null) }
    var maxZoom by rememberSaveable { mutableStateOf(14) }
    // The current view, or about 5 km around the drop zone.
    val box: List<Double>? = if (aroundDz) dz?.let { listOf(it.latitude + 0.045, it.latitude - 0.045, it.longitude + 0.065, it.longitude - 0.065) }
        else camera?.let { listOf(it.north, it.south, it.east, it.west) }
    // Downloads always start at zoom 8 and run up to the chosen 12, 14 or 16.
    val minZoom = 8
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Offline maps", style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A chip whose source is missing is disabled. If the selected source is null, box
                // is null, and the estimate and download button are hidden.
                FilterChip(selected = !aroundDz, onClick = { aroundDz = false }, label = currentMapViewLabel, enabled = camera != null)
                FilterChip(selected = aroundDz, onClick = { aroundDz = true }, label = aroundMyDzLabel, enabled = dz != null)
            }
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = nameFieldLabel, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Detail up to zoom")
                for (z in listOf(12, 14, 16)) FilterChip(selected = maxZoom == z, onClick = { maxZoom = z }, label = { Text("$z") })
            }
            if (box != null) {
                // The box order is north, south, east, west. Around the drop zone it is 0.09°
                // tall, about 10 km, and 0.13° wide, about 10 km near 45° latitude. The estimate
                // is redone on each recomposition using the sources the view model marks as
                // downloadable.
                val (tiles, bytes) = OfflineMaps.estimate(box[0], box[1], box[2], box[3], minZoom, maxZoom, vm.downloadableSources(settings))
                // Above WARN_TILES the text adds a warning, and the button below is disabled only
                // above MAX_TILES, so sizes in between can still be downloaded after the warning.
                Text("About $tiles tiles, ${bytes / 1_000_000} MB" + if (tiles > OfflineMaps.WARN_TILES) " — a large download" else "",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = { vm.downloadArea(name, box[0], box[1], box[2], box[3], minZoom, maxZoom) },
                    enabled = tiles <= OfflineMaps.MAX_TILES,
                    content = downloadLabel,
                )
            }
            // sortedWith builds a new sorted list on each recomposition, and the list held by the
            // view model keeps its own order.
            areas.sortedWith(OfflineAreaCreatedAtComparator()).forEach { a ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(a.meta.name, fontWeight = FontWeight.SemiBold)
                    Text(a.meta.sourcesLabel, style = MaterialTheme.typography.bodySmall)
                    // Progress is given as a lambda, so the bar reads it when it draws.
                    LinearProgressIndicator(progress = { a.progress }, modifier = Modifier.fillMaxWidth())
                    Text(
                        if (a.complete) "Ready offline · ${a.bytes / 1_000_000} MB" else "${a.completed} / ${a.required}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // An area's message, when there is one, is shown in the error color.
                    a.message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Pause and resume are offered only for unfinished areas, and the
                        // downloading flag decides which one shows.
                        if (!a.complete) {
                            if (a.downloading) TextButton(onClick = { vm.pauseOfflineArea(a.id) }, content = pauseLabel)
                            else TextButton(onClick = { vm.resumeOfflineArea(a.id) }, content = resumeLabel)
                        }
                        TextButton(onClick = { onShow(a) }, content = showOnMapLabel)
                        TextButton(onClick = { vm.deleteOfflineArea(a.id) }) { Text("Delete") }
                    }
                }
            }
            // The note is shown only when at least one user source is an MBTiles file.
            if (settings.customSources.any { it.kind == SourceKind.MBTILES }) {
                Text("Imported MBTiles files work offline as they are.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
