/*
 * Shows one logbook jump and lets the user edit, export, share and delete it. The view model
 * supplies the stored jump, its track points, the rigs and the drop zones as observable state. The
 * screen waits for the stored row, then seeds a local editable copy. Every field helper replaces
 * that copy with `copy(...)`, writing through the shared `MutableState` handed to it, and the copy
 * reaches storage through `saveEntity`. Cards that need a track appear only when it has more than
 * one point. Dialogs are switched on by boolean states set in the body and drawn after the main
 * column.
 */
package com.peldafen.sora.ui.log

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.R
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.share.ActivityCards
import com.peldafen.sora.core.maps.DzLayers
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.ui.components.AltitudeGraph
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import com.peldafen.sora.ui.share.ShareJumpSheet
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Feet in one meter. Altitudes are stored in feet, and `altText`/`altFrom` use this factor to show
 * and parse them in meters when the user prefers metric.
 */
private const val FT_PER_M = 3.28084

/**
 * Top-level detail screen for the jump with `jumpId`. It builds a per-jump view model and collects
 * its flows. It shows a loading text until the stored row exists, then renders the editable copy
 * in scrolling cards with the dialogs layered on top. `openShare` opens the share sheet on entry,
 * and `onOpen3d` is the 3D replay action. `onBack` is called to leave the screen, both after a
 * save and after a delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JumpDetailScreen(
    jumpId: Long,
    settings: Settings,
    onBack: () -> Unit,
    openShare: Boolean = false,
    onOpen3d: () -> Unit = {},
) {
    val context = LocalContext.current
    val container = context.appContainer
    // The key includes the jump id, so each jump gets its own view model instance within the
    // owner. The factory passes the app container and the id to the constructor.
    val vm: JumpDetailViewModel = viewModel(
        key = "jump-$jumpId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                JumpDetailViewModel(container, jumpId) as T
        },
    )
    val jump by vm.jump.collectAsState()
    // Kept as a `State` as well as delegated, because `TrackSummary` takes the holder and reads
    // `.value` itself.
    val trackState = vm.track.collectAsState()
    val track by trackState
    val rigs = vm.rigs.collectAsState()
    val dzs by vm.dropZones.collectAsState()
    val metric = settings.units.altitude == AltitudeUnit.METERS

    // Opens the share sheet straight away when the caller asks for it.
    var showShare by remember { mutableStateOf(openShare) }
    // Holds the message returned by the take-down request, and stays null until one finishes.
    var shareStatus by remember { mutableStateOf<String?>(null) }
    var showConfirmUnpublish by remember { mutableStateOf(false) }
    // State remembered above this return lives through the loading phase. State remembered below
    // it is created only once the stored row exists. If the row never arrives, the screen stays on
    // "Loading…".
    val stored = jump
    // This early return comes after the states above and before the states below, which is why the
    // two groups behave differently during loading.
    if (stored == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Loading…") }
        return
    }

    // The editable copy is seeded once, when the stored row arrives. Later emissions of the same
    // row, such as one after a save, never overwrite edits the user is making.
    val editState = remember(stored.id) { mutableStateOf(stored) }
    var edit by editState
    // `e` is the copy as of this composition. Each field lambda builds its replacement from `e`,
    // so an edit made here always starts from the latest copy the screen has drawn.
    val e = edit

    val confirmDeleteState = remember { mutableStateOf(false) }
    var showConfirmDelete by confirmDeleteState
    val datePickerState = remember { mutableStateOf(false) }
    var showDatePicker by datePickerState
    var trackExpanded by remember { mutableStateOf(false) }
    val signDialogState = remember { mutableStateOf(false) }
    var showSignDialog by signDialogState
    val scope = rememberCoroutineScope()

    // Both exporters capture `e`, so the exported file's metadata comes from the edit copy, not
    // from the stored row.
    val gpxExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml"),
        exportLauncherFor(scope, vm, e, context, asGpx = true),
    )
    val kmlExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml"),
        exportLauncherFor(scope, vm, e, context, asGpx = false),
    )
    // Multi-select picker for photos; the read grant is persisted so the URIs stay readable later.
    // Photos join the local copy only. Like every other edit here, they reach storage only
    // through the save button.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Passes the current copy and its holder so the picked URIs are merged into the copy and
        // not into the stored row.
        onPhotosPicked(edit, context, editState, uris)
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { TitleText(e) },
            navigationIcon = { BackButton(onBack) },
            actions = {
                if (track.size > 1) {
                    // The 3D action needs at least two points to draw a path, so it is hidden for
                    // an empty or single-point track.
                    IconButton(onClick = onOpen3d) { Icon(Icons.Outlined.ViewInAr, "3D replay") }
                }
                IconButton(onClick = { showShare = true }) {
                    Icon(Icons.Outlined.Share, "Share jump")
                }
                IconButton(onClick = { showConfirmDelete = true }) { Icon(Icons.Outlined.Delete, "Delete") }
            },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The altitude, side-view and track cards share the same rule: they are shown only
            // when the track has more than one point.
            if (track.size > 1) {
                SectionCard("Altitude") {
                    TrackSummary(trackState)
                }
                SideViewCard(track, settings)
                // The jump's own drop zone, if one was picked.
                val dzTarget = dzs.firstOrNull { it.id == e.dzId }?.target
                SectionCard(
                    "Track",
                    trailing = {
                        TextButton(onClick = { trackExpanded = !trackExpanded }) {
                            Text(if (trackExpanded) "Hide" else "Details")
                        }
                    },
                ) {
                    if (trackExpanded) {
                        // The map is composed only while the card is expanded, so collapsing it
                        // removes the map entirely.
                        TrackMap(e, track.map { GeoPoint(it.latitude, it.longitude) }, dzTarget, settings)
                    }
                    TextButton(
                        onClick = onOpen3d,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open in 3D ›")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The suggested file name uses the jump number, for example jump 57 gives
                        // "sora-jump-57.gpx". The user can still rename it in the system picker.
                        OutlinedButton(onClick = { gpxExporter.launch("sora-jump-${e.jumpNumber}.gpx") }) {
                            Text("Export GPX")
                        }
                        OutlinedButton(onClick = { kmlExporter.launch("sora-jump-${e.jumpNumber}.kml") }) {
                            Text("Export KML")
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The toast is shown after the suspend call returns. If the call
                                // throws, the coroutine fails and no toast appears.
                                vm.saveTrackToPlaces(e)
                                Toast.makeText(context, "Track saved to Places", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Save to Places") }
                    OutlinedButton(
                        onClick = {
                            scope.launch { JumpVideoExporter(context).export(track, e.dzName, e.jumpNumber) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Export video") }
                }
            }

            // Reads the stored row, not the edit copy, so the Online card follows the share id as
            // stored and disappears once a take-down clears it there.
            jump?.takeIf { it.shareId != null }?.let { shared ->
                SectionCard("Online") {
                    TextButton(
                        onClick = { showShare = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Share link ›")
                    }
                    TextButton(
                        onClick = { showConfirmUnpublish = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) {
                        Text("Take down the shared link")
                    }
                }
            }
            // Outside the card: a take-down that worked clears the share id and with it the card.
            shareStatus?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Both measured values must be present. `SpeedAndGlide` divides one by the other with
            // non-null assertions, so this check is what keeps it from failing.
            if (e.canopyAirspeedMps != null && e.canopyDescentMps != null) {
                SectionCard("Canopy performance (measured)") {
                    SpeedAndGlide(e, settings)
                }
            }

            SectionCard("Jump") {
                JumpFields(e, rigs, editState, datePickerState)
            }
            SectionCard("Numbers") {
                JumpAltitudeAndTimingFields(settings, e, metric, editState)
                Text(
                    "Pre-filled from the track where it can be measured. Edit to override.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // An empty or unreadable entry stores null, which also hides the canopy
                // performance card if the descent value is present.
                DecimalField("Canopy airspeed (m/s)", e.canopyAirspeedMps) { edit = e.copy(canopyAirspeedMps = it) }
            }
            SectionCard("Notes & photos") {
                OutlinedTextField(
                    e.notes, { edit = e.copy(notes = it) },
                    label = { Text("Notes") }, minLines = 4, modifier = Modifier.fillMaxWidth(),
                )
                // Photo URIs are stored as one newline-separated string. Blank lines are dropped,
                // so an empty string gives an empty list and no strip.
                val photos = e.photoUris.lines().filter { it.isNotBlank() }
                PhotoStrip(
                    uris = photos,
                    onRemove = { uri ->
                        edit = e.copy(photoUris = (photos - uri).joinToString("\n"))
                    },
                )
                OutlinedButton(
                    onClick = { pickPhotos.launch(arrayOf("image/*")) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Outlined.Image, contentDescription = null)
                    Spacer(Modifier.height(0.dp))
                    Text("Add photos")
                }
            }
            SectionCard("Sign-off") {
                SignatureSection(e, signDialogState)
            }

            // `winds` is given the stored JSON text. When it yields null, the winds card is not
            // shown.
            vm.winds(e.windsAloftJson)?.let { profile ->
                SectionCard("Winds when you jumped (${profile.model})") {
                    WindsAloftRows(profile, settings)
                }
            }

            // Drafts get a different label, but the same save path is used for drafts and saved
            // jumps.
            BigButton(
                if (e.isDraft) "Save to logbook" else "Save changes",
                {
                    // The screen closes once the save has finished, so leaving does not cancel it.
                    // Leaving any other way drops the copy's edits.
                    saveEntity(vm, e, onBack)
                },
            )
        }
    }

    // The picker state is created only while the dialog is open, so each opening starts from the
    // copy's current `startedAt`.
    if (showDatePicker) {
        // The picker reports the start of the chosen day in UTC. Confirming moves startedAt to
        // that day and keeps its time of day. With no selection, startedAt stays unchanged.
        val state = rememberDatePickerState(initialSelectedDateMillis = e.startedAt)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { DatePickerConfirmButton(state, e, editState, datePickerState) },
            dismissButton = { DatePickerCancelButton(datePickerState) },
        ) { DatePickerContent(state) }
    }

    // The dialog is pre-filled from the edit copy, with missing name or licence shown as empty
    // text.
    if (showSignDialog) {
        SignatureDialog(
            initialName = e.signatureName.orEmpty(),
            initialLicence = e.signatureLicence.orEmpty(),
            onDismiss = { showSignDialog = false },
            onSave = { bitmap, name, licence ->
                onSignatureSaved(vm, e, signDialogState, editState, bitmap, name, licence)
            },
        )
    }

    if (showShare) {
        ShareJumpSheet(jumpId, settings) { showShare = false }
    }

    // The dialog closes before the request starts, and the result text shows up later under the
    // Online card through `shareStatus`.
    if (showConfirmUnpublish) {
        AlertDialog(
            onDismissRequest = { showConfirmUnpublish = false },
            title = { Text("Take down the shared link?") },
            text = { Text("People with the link won't be able to open this jump any more.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmUnpublish = false
                    vm.deleteOnline { shareStatus = it }
                }) { Text("Take down") }
            },
            dismissButton = { TextButton(onClick = { showConfirmUnpublish = false }) { Text("Cancel") } },
        )
    }

    // Deleting hands `onBack` to the view model as its completion, so the screen leaves once the
    // delete has run.
    if (showConfirmDelete) {
        AlertDialog(
            onDismissRequest = { showConfirmDelete = false },
            title = { DeleteConfirmText(e) },
            text = { Text("This can't be undone.") },
            confirmButton = { ConfirmDeleteButton(vm, onBack, confirmDeleteState) },
            dismissButton = { ConfirmDeleteCancelButton(confirmDeleteState) },
        )
    }
}

/** One decimal number as typed; an empty or unreadable field gives null. */
@Composable
private fun DecimalField(label: String, value: Double?, onChange: (Double?) -> Unit) {
    // The text is kept as typed, so "12." or "12.50" stays on screen while it reads as 12.0 / 12.5.
    var text by remember { mutableStateOf(value?.toString().orEmpty()) }
    OutlinedTextField(
        value = text,
        onValueChange = { s ->
            text = s.filter { it.isDigit() || it == '.' }
            onChange(text.toDoubleOrNull())
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The attached photos as a scrolling row of thumbnails, each with a button that removes it. */
@Composable
private fun PhotoStrip(uris: List<String>, onRemove: (String) -> Unit) {
    if (uris.isEmpty()) return
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        uris.forEach { uri ->
            Box {
                UriThumbnail(Uri.parse(uri))
                IconButton(onClick = { onRemove(uri) }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Outlined.Close, contentDescription = "Remove photo")
                }
            }
        }
    }
}

// Builds the callback for a create-document launcher; exports only when a target was chosen.
private fun exportLauncherFor(
    scope: CoroutineScope,
    model: JumpDetailViewModel,
    entity: JumpEntity,
    context: Context,
    asGpx: Boolean,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        // Runs on the given scope so the picker callback returns at once. The track is written as
        // GPX or KML text into the chosen document.
        scope.launch {
            val text = model.exportText(kml = !asGpx, jump = entity)
            withContext(Dispatchers.IO) {
                // When the resolver returns no stream, nothing is written and no error is shown.
                // The text is written as bytes in Kotlin's default UTF-8 encoding.
                context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            }
        }
    }
}

// Formats a stored altitude for the edit field, converting feet to meters when metric.
internal fun altText(metric: Boolean, value: Int?): String =
    value?.let { if (metric) (it / FT_PER_M).roundToInt().toString() else it.toString() } ?: ""

// Parses an edited altitude back into the stored unit; null if the text is not a number.
internal fun altFrom(metric: Boolean, text: String): Int? =
    text.toIntOrNull()?.let { if (metric) (it * FT_PER_M).roundToInt() else it }

@Composable
private fun TitleText(entity: JumpEntity) {
    // Drafts get a " (draft)" suffix, for example "Jump #57 (draft)".
    Text("Jump #${entity.jumpNumber}${if (entity.isDraft) " (draft)" else ""}")
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

/**
 * Top-bar icon row for another layout. Delete and analysis are offered only for a track with more
 * than one point, and export is always offered. The buttons only set the given states or call
 * `onDelete`.
 */
@Composable
private fun RowScope.TopBarActions(
    trackPoints: State<List<TrackPointEntity>>,
    panelOpen: MutableState<Boolean>,
    exportOpen: MutableState<Boolean>,
    onDelete: () -> Unit,
) {
    if (trackPoints.value.size > 1) {
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = "Delete track/jump")
        }
    }
    if (trackPoints.value.size > 1) {
        IconButton(onClick = { panelOpen.value = true }) {
            Icon(Icons.Filled.Timeline, contentDescription = "Post-jump analysis")
        }
    }
    IconButton(onClick = { exportOpen.value = true }) { Icon(Icons.Filled.Share, contentDescription = "Export") }
}

@Composable
private fun StaticMapToggle(isStaticMap: MutableState<Boolean>) {
    // The label names the mode that is currently active and flips it on each press.
    TextButton(onClick = { isStaticMap.value = !isStaticMap.value }) {
        Text(if (isStaticMap.value) "Static map" else "Replay")
    }
}

/**
 * Merges newly picked photo URIs into the edit copy. The persistable read grant is requested for
 * each URI. A URI that refuses it throws inside `runCatching` and is still added. Existing and new
 * entries are joined, `distinct()` drops any URI picked twice, and the result is stored back as
 * one newline-separated string.
 */
private fun onPhotosPicked(
    entity: JumpEntity,
    context: Context,
    entityState: MutableState<JumpEntity>,
    uris: List<Uri>,
) {
    uris.forEach { uri ->
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    val existing = entity.photoUris.lines().filter { it.isNotBlank() }
    val added = uris.map { it.toString() }
    entityState.value = entity.copy(photoUris = (existing + added).distinct().joinToString("\n"))
}

@Composable
private fun ColumnScope.TrackSummary(trackPoints: State<List<TrackPointEntity>>) {
    // A phase break is the time of the first point in a new phase. For phases A, A, B, B, C the
    // breaks are the times of the third and fifth points.
    val breakTimes = trackPoints.value.zipWithNext()
        .filter { (a, b) -> a.phase != b.phase }
        .map { (_, b) -> b.timeMillis }
    AltitudeGraph(points = trackPoints.value.map { it.timeMillis to it.aglM }, breakTimesMillis = breakTimes)
    // `distinct()` keeps first-seen order, so a phase that occurs again later is listed once.
    val phases = trackPoints.value.map { it.phase }.distinct()
    Text(
        "Phases: ${phases.joinToString(" → ") { name -> name.let { ph -> JumpPhase.entries.firstOrNull { it.name == ph }?.label ?: ph } }}",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Runs a sync through the view model and reports the result in a toast. A failure uses the long
 * duration and puts the exception's message into the failure string, or an empty string when it
 * has none.
 */
private suspend fun syncShare(model: JumpDetailViewModel, entity: JumpEntity, context: Context) {
    val result = model.syncNow()
    result.fold(
        onSuccess = {
            Toast.makeText(context, R.string.share_refresh_success, Toast.LENGTH_SHORT).show()
        },
        onFailure = {
            val message = context.getString(R.string.share_refresh_failure, it.message ?: "")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        },
    )
}

/**
 * Track area for another layout. It shows either the replay or the static map, depending on
 * `replayActive`, followed by a scrolling row of replay, export and share-refresh buttons.
 */
@Composable
private fun ColumnScope.JumpDetailActions(
    entity: JumpEntity,
    point: GeoPoint,
    settings: Settings,
    points: State<List<TrackPointEntity>>,
    replayActive: MutableState<Boolean>,
    onReplayToggle: () -> Unit,
    onExportGpx: ManagedActivityResultLauncher<String, Uri?>,
    onExportKml: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    model: JumpDetailViewModel,
    context: Context,
) {
    // The replay section receives the same point list and reference point that the static map
    // would otherwise use.
    if (replayVisible(replayActive)) {
        ReplaySection(trackPoints(points), point, settings)
    } else {
        TrackMap(entity, trackPoints(points).map { GeoPoint(it.latitude, it.longitude) }, point, settings)
    }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = onReplayToggle) {
            Text(stringResource(R.string.replay))
        }
        OutlinedButton(onClick = { onExportGpx.launch("sora-jump-${entity.jumpNumber}.gpx") }) { Text("GPX") }
        OutlinedButton(onClick = { onExportKml.launch("sora-jump-${entity.jumpNumber}.kml") }) { Text("KML") }
        OutlinedButton(onClick = { scope.launch { syncShare(model, entity, context) } }) {
            Text(stringResource(R.string.share_refresh_action))
        }
    }
}

/**
 * Share panel for a shared jump: the link, its upload time or a waiting note, its visibility
 * label, and buttons to copy, share, toggle replay or dismiss. A missing share URL is shown and
 * copied as empty text.
 */
@Composable
private fun ColumnScope.JumpDetailShareSection(
    entity: JumpEntity,
    context: Context,
    replayActive: MutableState<Boolean>,
    showShareNotice: MutableState<Boolean>,
    copyStatus: MutableState<String?>,
) {
    val shareUrl = entity.shareUrl.orEmpty()
    Text(shareUrl, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    val uploadState =
        entity.shareSyncedAt?.let { "Uploaded ${Formats.dateTime(it)}" }
            ?: "Waiting to upload — happens automatically when you're online"
    val visibility = Visibility.of(entity.shareVisibility).label
    Text("$uploadState · $visibility", style = MaterialTheme.typography.bodySmall)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(onClick = { copyShareUrl(context, shareUrl) }) { Text("Copy link") }
        OutlinedButton(onClick = { launchShareIntent(context, shareUrl) }) { Text("Share") }
        OutlinedButton(onClick = { toggleReplay(replayActive) }) {
            Text(stringResource(R.string.share_replay_action))
        }
        TextButton(onClick = { dismissNotice(showShareNotice) }) {
            Text(stringResource(R.string.share_notice_dismiss))
        }
    }
    // `copyStatus` is read here only; setting it is left to the caller.
    statusMessage(copyStatus)?.let { msg ->
        Text(msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * These one-line helpers read or flip the `MutableState` holders passed in, so the composables
 * above write to state owned by their caller.
 */
private fun replayVisible(replayActive: MutableState<Boolean>): Boolean = replayActive.value

private fun trackPoints(points: State<List<TrackPointEntity>>): List<TrackPointEntity> = points.value

private fun toggleReplay(replayActive: MutableState<Boolean>) {
    replayActive.value = !replayActive.value
}

private fun dismissNotice(showShareNotice: MutableState<Boolean>) {
    showShareNotice.value = false
}

private fun statusMessage(copyStatus: MutableState<String?>): String? = copyStatus.value

/** Puts the link on the clipboard. */
private fun copyShareUrl(context: Context, url: String) {
    // If the clipboard service is unavailable, nothing is copied and no message is shown.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Sora jump link", url))
}

private fun launchShareIntent(context: Context, url: String) = shareLink(context, url)

private fun openLink(context: Context, url: String) = Links.open(context, url, false)

private fun shareLink(context: Context, url: String) = Links.share(context, url)

/**
 * Shown only when both measured canopy values exist, which the caller checks before calling.
 */
@Composable
private fun SpeedAndGlide(e: JumpEntity, settings: Settings) {
    // Glide ratio is airspeed over descent rate.
    Text(
        "Airspeed ${Units.speedFromMps(e.canopyAirspeedMps, settings.units)} · descent %.1f m/s · glide %.1f : 1".format(
            e.canopyDescentMps, e.canopyAirspeedMps!! / e.canopyDescentMps!!
        ),
    )
    Text(
        "From straight flight above ${Units.altitudeFromFeet(1000, settings.units)}, corrected for the " +
            "forecast wind. Feeds the reach check once 3 jumps are measured.",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Edits number, date, drop zone, aircraft, jump type and rig, each by replacing `edit.value` with
 * a copy of `jump`. The date button only opens the picker, which does the change itself.
 */
@Composable
private fun JumpFields(
    jump: JumpEntity,
    rigs: State<List<RigEntity>>,
    edit: MutableState<JumpEntity>,
    pickingDate: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = jump.jumpNumber.toString(),
            onValueChange = { it.toIntOrNull()?.let { n -> edit.value = jump.copy(jumpNumber = n) } },
            label = { Text("Jump #") },
            modifier = Modifier.width(110.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.width(12.dp))
        TextButton(onClick = { pickingDate.value = true }) {
            Text(Formats.dateTime(jump.startedAt))
        }
    }
    OutlinedTextField(jump.dzName, { edit.value = jump.copy(dzName = it) }, label = { Text("Dropzone") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(jump.aircraft, { edit.value = jump.copy(aircraft = it) }, label = { Text("Aircraft") }, modifier = Modifier.fillMaxWidth())

    // The label is stored, as new, imported and recorded jumps store it.
    Picker("Jump type", jump.jumpType, JumpType.entries.map { it.label }) {
        edit.value = jump.copy(jumpType = it)
    }

    // "None" clears the rig; archived rigs are not offered.
    val rig = rigs.value.firstOrNull { it.id == jump.rigId }
    Picker("Rig", rig?.name ?: "None", listOf("None") + rigs.value.filter { !it.archived }.map { it.name }) { name ->
        val id = if (name == "None") null else rigs.value.first { it.name == name }.id
        edit.value = jump.copy(rigId = id)
    }
}

/**
 * Confirms the picked date. Without a selection it only closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerConfirmButton(
    state: DatePickerState,
    entity: JumpEntity,
    entityState: MutableState<JumpEntity>,
    datePickerVisible: MutableState<Boolean>
) {
    TextButton(onClick = {
        state.selectedDateMillis?.let { millis ->
            // Keep the time-of-day from the original jump
            val dayStart = millis - (millis % 86_400_000L)
            val timeOfDay = entity.startedAt % 86_400_000L
            entityState.value = entity.copy(startedAt = dayStart + timeOfDay)
        }
        datePickerVisible.value = false
    }) { Text("OK") }
}

@Composable
private fun DatePickerCancelButton(datePickerVisible: MutableState<Boolean>) {
    TextButton(onClick = { datePickerVisible.value = false }) { Text("Cancel") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DatePickerContent(state: DatePickerState) {
    DatePicker(state = state)
}

// Signature dialog actions

private fun hideSignatureDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Closes the dialog first, then asks the view model to store the signature. When it reports back,
 * only the three signature fields from the saved result are copied into the edit copy, and the
 * copy's other fields are left as they were.
 */
private fun onSignatureSaved(
    model: JumpDetailViewModel,
    entity: JumpEntity,
    signatureState: MutableState<Boolean>,
    entityState: MutableState<JumpEntity>,
    bmp: Bitmap,
    name: String,
    licence: String
) {
    signatureState.value = false
    model.saveSignature(bmp, name, licence, entity) { saved ->
        entityState.value =
            entity.copy(
                signatureName = saved.signatureName,
                signatureLicence = saved.signatureLicence,
                signaturePath = saved.signaturePath
            )
    }
}

// Edit dialog handlers

private fun dismissEditDialog(state: MutableState<Boolean>) {
    state.value = false
}

// Delete-online handlers

private fun dismissDeleteOnline(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Closes its dialog, then starts the online delete and writes the view model's result text into
 * `message`.
 */
@Composable
private fun DeleteOnlineButton(
    model: JumpDetailViewModel,
    showDeleteOnline: MutableState<Boolean>,
    message: MutableState<String>
) {
    TextButton(onClick = {
        showDeleteOnline.value = false
        model.deleteOnline { result -> message.value = result }
    }) { Text("Delete online") }
}

@Composable
private fun DeleteOnlineCancelButton(showDeleteOnline: MutableState<Boolean>) {
    TextButton(onClick = { showDeleteOnline.value = false }) { Text("Cancel") }
}

// Delete-confirm handlers

@Composable
private fun DeleteConfirmText(entity: JumpEntity) {
    Text("Delete jump #${entity.jumpNumber}?")
}

@Composable
private fun ConfirmDeleteButton(
    model: JumpDetailViewModel,
    onConfirm: () -> Unit,
    showConfirmDelete: MutableState<Boolean>
) {
    // The dialog state is cleared before the delete starts, so the dialog does not stay on screen
    // while it runs.
    TextButton(onClick = {
        showConfirmDelete.value = false
        model.delete(onConfirm)
    }) { Text("Delete") }
}

private fun dismissConfirmDelete(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConfirmDeleteCancelButton(showConfirmDelete: MutableState<Boolean>) {
    TextButton(onClick = { showConfirmDelete.value = false }) { Text("Cancel") }
}

/**
 * Small map of the track. The landing marker uses the stored landing coordinates when both are
 * present, otherwise the track's last point. The target marker appears only when `target` is
 * given.
 */
@Composable private fun TrackMap(j: JumpEntity, track: List<GeoPoint>, target: GeoPoint?, settings: Settings) {
    val landing = if (j.landingLat != null && j.landingLon != null) GeoPoint(j.landingLat!!, j.landingLon!!) else track.lastOrNull()
    val ctrl = remember { ParaMapController() }
    val style by rememberMapStyle(settings)
    // Fits the camera to the track once a style is available, and again whenever the style URI
    // changes.
    LaunchedEffect(style?.uri) {
        if (style != null) ctrl.fit(track)
    }
    ParaMap(
        style?.uri,
        ctrl,
        groups = remember(track, target, landing) {
            mapOf(
                MapStyleBuilder.Group.TRACKS to DzLayers.track(track),
                MapStyleBuilder.Group.MARKERS to GeoJson.collection(
                    listOfNotNull(
                        landing?.let { GeoJson.point(it, mapOf("color" to "#FF3B30", "radius" to 7, "label" to "Landing")) },
                        target?.let { GeoJson.point(it, mapOf("color" to "#FF8A00", "radius" to 7, "label" to "Target")) },
                    )),
            )
        },
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)),
        initialCenter = landing ?: track.firstOrNull(),
        initialZoom = 14.0,
    )
}

/** Longest side a thumbnail is decoded at: 96 dp on a 4× screen. */
private const val THUMBNAIL_PX = 384

@Composable internal fun UriThumbnail(uri: Uri) {
    val ctx = LocalContext.current
    // Decoding runs on the IO dispatcher and restarts when the URI changes. Until it finishes, or
    // when it yields null, no image is drawn.
    val bmp by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { ActivityCards.decodePhoto(ctx, uri, THUMBNAIL_PX) }
    }
    bmp?.let {
        Image(bitmap = it.asImageBitmap(), contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
    }
}

/**
 * Stateless counterpart of `DecimalField`: it filters to digits and dots and leaves storing the
 * text to the caller.
 */
@Composable internal fun NumberField(label: String, value: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    // Only digits and decimal points are passed on
    OutlinedTextField(value = value, onValueChange = { s -> onChange(s.filter { it.isDigit() || it == '.' }) },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = modifier)
}

/**
 * Button showing "label: current" that opens a dropdown of `options`. Choosing an option closes
 * the menu, then reports the chosen string.
 */
@Composable
fun Picker(label: String, current: String, options: List<String>, onPick: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text("$label: $current") }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { o -> DropdownMenuItem({ Text(o) }, { expanded = false; onPick(o) }) }
        }
    }
}

/**
 * Side-view card of the track: the side profile from exit, with a chip that adds the climb before
 * it, and the drift summary and phase legend under the chart.
 */
@Composable
private fun SideViewCard(track: List<TrackPointEntity>, settings: Settings) {
    // rememberSaveable keeps the Include climb toggle across configuration changes and saved-state
    // restore; plain remember would reset it to the profile from exit.
    val showClimb = rememberSaveable { mutableStateOf(false) }
    // Keyed on both track and the toggle, so the side view is rebuilt when either one changes.
    val sideView = remember(track, showClimb.value) { Trajectory.sideView(track, showClimb.value) }
    // With fewer than two side points there is nothing to draw, and the whole card is omitted.
    if (sideView.size < 2) return

    // Summarize only when the side view changes, not on every recomposition.
    val summary = remember(sideView) { Trajectory.summarize(sideView) }

    SectionCard(
        title = "Side view",
        trailing = {
            FilterChip(
                selected = showClimb.value,
                onClick = { showClimb.value = !showClimb.value },
                label = { Text("Include climb") },
            )
        },
    ) {
        sideViewCardContent(sideView, settings.units, summary, showClimb)
    }
}

// Body of the side-view card: the side profile chart, a drift summary line and the phase legend.
@Composable
private fun sideViewCardContent(
    trackPoints: List<Trajectory.SidePoint>,
    prefs: UnitPrefs,
    sideProfileSummary: Trajectory.SideSummary?,
    showClimb: MutableState<Boolean>,
) {
    SideProfileChart(trackPoints, prefs)
    Text(
        "Drag across the chart to read height, distance and time from exit.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Freefall and canopy parts appear only when measured. Freefall glide prints with two decimals
    // and canopy glide with one, and the total is always shown, for example "Freefall drift …
    // (glide 0.45) · Canopy … (glide 2.8) · Total …".
    sideProfileSummary?.let { s ->
        val line = listOfNotNull(
            s.freefallDistanceM?.let { d ->
                "Freefall drift ${Units.distance(d, prefs)}" +
                    (s.freefallGlide?.let { " (glide %.2f)".format(it) } ?: "")
            },
            s.canopyDistanceM?.let { d ->
                "Canopy ${Units.distance(d, prefs)}" +
                    (s.canopyGlide?.let { " (glide %.1f)".format(it) } ?: "")
            },
            "Total ${Units.distance(s.totalDistanceM, prefs)}",
        ).joinToString(" · ")
        Text(line, style = MaterialTheme.typography.bodyMedium)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Legend(FreefallColor, "Freefall")
        Legend(CanopyColor, "Canopy")
        // The climb entry appears only while the toggle includes the climb in the chart.
        if (showClimb.value) Legend(ClimbColor, "Climb")
    }
}

/**
 * A 10 dp coloured dot followed by the text, with a leading space as the gap.
 */
@Composable
private fun Legend(color: Color, text: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.foundation.layout.Box(
            Modifier.size(10.dp).background(color, androidx.compose.foundation.shape.CircleShape)
        )
        Text(" $text", style = MaterialTheme.typography.labelSmall)
    }
}
