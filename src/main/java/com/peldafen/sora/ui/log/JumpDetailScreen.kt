package com.peldafen.sora.ui.log

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ThreeDRotation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.BigButton
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.share.ShareJumpSheet
import kotlinx.coroutines.launch

private const val FT_PER_M = 3.28084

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
    // The key gives each jump id its own ViewModel in the owner's store. With the default
    // class-name key, opening a second jump from the same owner would get the first one's
    // instance, still bound to the old id.
    val vm: JumpDetailViewModel = viewModel(
        key = "jump-$jumpId",
        factory = object : ViewModelProvider.Factory {
            // The factory always builds a JumpDetailViewModel, whatever modelClass asks for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                JumpDetailViewModel(container, jumpId) as T
        },
    )
    val jump by vm.jump.collectAsState()
    val track by vm.track.collectAsState()
    val gear by vm.rigs.collectAsState()
    val dzs by vm.dropZones.collectAsState()
    // Only METERS counts as metric. Every other altitude unit takes the non-metric path.
    val metric = settings.units.altitude == AltitudeUnit.METERS

    // The editable copy is seeded once, when the stored row arrives.
    var edit by remember { mutableStateOf<JumpEntity?>(null) }
    // Opens the share sheet straight away when the caller asks for it.
    var showShare by remember { mutableStateOf(openShare) }
    var shareStatus by remember { mutableStateOf<String?>(null) }
    var showConfirmUnpublish by remember { mutableStateOf(false) }
    // Keyed on the id, and it only fills an empty copy. Later emissions of the same stored row,
    // such as one after a save, never overwrite edits the user is making.
    LaunchedEffect(jump?.id) { if (edit == null && jump != null) edit = jump }
    val e = edit
    // State remembered above this return lives through the loading phase. State remembered below
    // it is created only once the copy exists. If the row never arrives, the screen stays on
    // "Loading…".
    if (e == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Loading…") }
        return
    }

    var showConfirmDelete by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var trackExpanded by remember { mutableStateOf(false) }
    var showSignDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Result callback for a "create document" export; kml picks the format.
    fun exportLauncherFor(kml: Boolean): (Uri?) -> Unit = { uri ->
        if (uri != null) scope.launch { vm.exportTrack(context, uri, e, kml) }
    }

    val gpxExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml"),
        exportLauncherFor(kml = false),
    )
    val kmlExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml"),
        exportLauncherFor(kml = true),
    )
    // Multi-select picker for photos; the read grant is persisted so the URIs stay readable later.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // takePersistableUriPermission throws when the provider offers no persistable grant. The
        // failure is swallowed and the URI is still added, so it may stop being readable later.
        uris.forEach { uri ->
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
        // Photos join the local copy only. Like every other edit here, they reach storage only
        // through the save button.
        edit = e.copy(photoUris = e.photoUris + uris.map { it.toString() })
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(e.displayName() + " " + e.jumpNumber) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
            },
            actions = {
                if (track.size > 1) {
                    IconButton(onClick = onOpen3d) { Icon(Icons.Outlined.ThreeDRotation, "3D replay") }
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
            if (track.size > 1) {
                SectionCard("Altitude") {
                    AltitudeProfileChart(track)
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
                        TrackDetails(track, dzTarget, settings)
                    }
                    TextButton(
                        onClick = onOpen3d,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open in 3D ›")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The file name is only a suggestion, and the user can change it in the
                        // picker.
                        OutlinedButton(onClick = { gpxExporter.launch("${e.displayName()}-${e.jumpNumber}.gpx") }) {
                            Text("Export GPX")
                        }
                        OutlinedButton(onClick = { kmlExporter.launch("${e.displayName()}-${e.jumpNumber}.kml") }) {
                            Text("Export KML")
                        }
                    }
                    // This runs in the screen's coroutine scope. Leaving the composition cancels
                    // an export that is still running.
                    OutlinedButton(
                        onClick = {
                            scope.launch { JumpVideoExporter(context).export(track, e.displayName(), e.jumpNumber) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Export video") }
                }
            }

            // This reads the stored row, not the copy. A shareId change that arrives after the
            // copy was seeded still shows or hides this section.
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
                    shareStatus?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            if (e.canopyAirspeedMps != null && e.canopyDescentMps != null) {
                SectionCard("Canopy performance (measured)") {
                    CanopyPerformancePanel(e.canopyAirspeedMps, e.canopyDescentMps, settings)
                }
            }

            SectionCard("Jump") {
                DatePickerButton(e.startedAt) { showDatePicker = true }
                GearPicker(gear, e.rigId) { edit = e.copy(rigId = it) }
                OutlinedTextField(
                    e.aircraft, { edit = e.copy(aircraft = it) },
                    label = { Text("Aircraft") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            SectionCard("Numbers") {
                // Measured values are recomputed from the copy on every composition. A stored
                // value, when present, is shown alongside for override.
                val measured = e.computedMetrics(settings)
                AutoNumberRow(
                    label = "Exit altitude",
                    stored = e.exitAltitudeM,
                    measured = measured.exitAltitudeM,
                    onChange = { edit = e.copy(exitAltitudeM = it) },
                    metric = metric,
                )
                AutoNumberRow(
                    label = "Deployment altitude",
                    stored = e.deployAltitudeM,
                    measured = measured.deployAltitudeM,
                    onChange = { edit = e.copy(deployAltitudeM = it) },
                    metric = metric,
                )
                // Freefall is stored as whole seconds. toInt truncates, so 45.7 becomes 45.
                AutoNumberRow(
                    label = "Freefall time",
                    stored = e.freefallSeconds?.toDouble(),
                    measured = measured.freefallSeconds,
                    onChange = { edit = e.copy(freefallSeconds = it?.toInt()) },
                    metric = false,
                    decimals = 0,
                )
                AutoNumberRow(
                    label = "Horizontal distance",
                    stored = e.horizontalDistanceM,
                    measured = measured.horizontalDistanceM,
                    onChange = { edit = e.copy(horizontalDistanceM = it) },
                    metric = false,
                )
                Text(
                    "Pre-filled from the track where it can be measured. Edit to override.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                DecimalField("Vertical speed", e.canopyAirspeedMps, metric) { edit = e.copy(canopyAirspeedMps = it) }
                DecimalField("Canopy flight time (min)", e.canopyFlightMinutes) { edit = e.copy(canopyFlightMinutes = it) }
                Text(
                    "Wind (E / N, ${speedUnit(metric)})",
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Winds are an (east, north) pair. Editing one part keeps the other, and a
                    // missing other part becomes 0.0. Example: with no wind stored, entering 5
                    // here gives (5.0, 0.0).
                    NumberField("Wind E / W", e.windVector?.first) {
                        edit = e.copy(winds = it to (e.windVector?.second ?: 0.0))
                    }
                    NumberField("Wind N / S", e.windVector?.second) {
                        edit = e.copy(winds = (e.windVector?.first ?: 0.0) to it)
                    }
                }
                DecimalField("Temperature (°C)", e.temperatureC) { edit = e.copy(temperatureC = it) }
                DecimalField("Weight (kg)", e.weightKg) { edit = e.copy(weightKg = it) }
            }
            SectionCard("Notes & photos") {
                OutlinedTextField(
                    e.notes, { edit = e.copy(notes = it) },
                    label = { Text("Notes") }, minLines = 4, modifier = Modifier.fillMaxWidth(),
                )
                PhotoStrip(
                    uris = e.photoUris,
                    onRemove = { uri ->
                        edit = e.copy(photoUris = e.photoUris - uri)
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
                SignaturePanel(
                    name = e.signatureName,
                    licence = e.signatureLicence,
                    signedAt = e.signedAt,
                    onSign = { showSignDialog = true },
                )
            }

            // With no winds-aloft data, the section is left out.
            vm.winds(e.windsAloftJson)?.let { profile ->
                SectionCard("Winds when you jumped (${profile.model})") {
                    WindsAloftPanel(profile, settings)
                }
            }

            BigButton(
                if (e.isDraft) "Save to logbook" else "Save changes",
                {
                    // The save is started and the screen closes at once, without waiting for it to
                    // finish. Leaving any other way drops the copy's edits.
                    vm.save(e)
                    onBack()
                },
            )
        }
    }

    if (showDatePicker) {
        // The picker reports the start of the chosen day in UTC. Confirming replaces the time of
        // day in startedAt. With no selection, startedAt stays unchanged.
        val state = rememberDatePickerState(initialSelectedDateMillis = e.startedAt)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { edit = e.copy(startedAt = it) }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } },
        ) { DatePicker(state = state) }
    }

    if (showSignDialog) {
        SignatureDialog(
            defaultName = e.signatureName.orEmpty(),
            defaultLicence = e.signatureLicence.orEmpty(),
            onDismiss = { showSignDialog = false },
            onSave = { bitmap, name, licence ->
                vm.attachSignature(e, bitmap, name, licence) { edit = it }
                showSignDialog = false
            },
        )
    }

    if (showShare) {
        // The sheet gets only the id, so unsaved changes in the copy are not part of what it
        // receives.
        ShareJumpSheet(jumpId, settings) { showShare = false }
    }

    if (showConfirmUnpublish) {
        AlertDialog(
            onDismissRequest = { showConfirmUnpublish = false },
            title = { Text("Take down the shared link?") },
            text = { Text("People with the link won't be able to open this jump any more.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmUnpublish = false
                    vm.unpublish { shareStatus = it }
                }) { Text("Take down") }
            },
            dismissButton = { TextButton(onClick = { showConfirmUnpublish = false }) { Text("Cancel") } },
        )
    }

    if (showConfirmDelete) {
        AlertDialog(
            onDismissRequest = { showConfirmDelete = false },
            title = { Text("Delete " + e.displayName() + " " + e.jumpNumber + "?") },
            text = { Text("This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDelete = false
                    vm.delete()
                    onBack()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showConfirmDelete = false }) { Text("Cancel") } },
        )
    }
}
