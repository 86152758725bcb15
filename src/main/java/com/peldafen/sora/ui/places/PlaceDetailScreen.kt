package com.peldafen.sora.ui.places

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.places.points
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.share.ShareTrackImageSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The page of one place (route `place/{id}`): its kind, folder, stats and elevation profile,
 * and what can be done with it — navigate, show on the map, export, rename, reverse, convert
 * between route and area, fill elevations, edit the description, resume a track, delete.
 * [onOpenPlan] opens a route made in the planner (one that holds plan data) as a planned route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceDetailScreen(
    placeId: Long,
    settings: Settings,
    onBack: () -> Unit,
    onShowOnMap: () -> Unit,
    onOpenPlan: (Long) -> Unit,
) {
    val context = LocalContext.current
    val container = context.appContainer
    val vm: PlacesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PlacesViewModel(container) as T
    })
    val place by remember(placeId) { vm.observe(placeId) }.collectAsState(null)
    val message by vm.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var menu by remember { mutableStateOf(false) }
    var renaming by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var exporting by rememberSaveable { mutableStateOf(false) }
    var sharingImage by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.message.value = null
        }
    }

    val p = place
    if (p == null) {
        // Not loaded yet, or deleted: only the way back.
        Box(Modifier.fillMaxSize().padding(8.dp)) {
            IconButton(onClick = onBack, content = PlaceDetailScreenSingletons.placeDetailBackIcon2)
        }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = PlaceDetailScreenSingletons.placeDetailTitle,
                navigationIcon = { IconButton(onClick = onBack, content = PlaceDetailScreenSingletons.placeDetailBackIcon) },
                actions = {
                    IconButton(onClick = { renaming = true }, content = PlaceDetailScreenSingletons.placeDetailEditIcon)
                    Box {
                        IconButton(onClick = { menu = true }, content = PlaceDetailScreenSingletons.placeDetailMoreIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuDuplicate, onClick = {
                                menu = false; vm.duplicate(p)
                            })
                            if (p.placeType == PlaceType.ROUTE || p.placeType == PlaceType.TRACK) {
                                DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuReverse, onClick = {
                                    menu = false; vm.reverse(p)
                                })
                            }
                            if (p.placeType != PlaceType.WAYPOINT) {
                                DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuAddElevations, onClick = {
                                    menu = false; vm.fillElevations(p)
                                })
                            }
                            if (p.placeType == PlaceType.ROUTE && p.points.size >= 3) {
                                DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuConvertToArea, onClick = {
                                    menu = false; vm.convert(p, PlaceType.AREA)
                                })
                            }
                            if (p.placeType == PlaceType.AREA) {
                                DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuConvertToRoute, onClick = {
                                    menu = false; vm.convert(p, PlaceType.ROUTE)
                                })
                            }
                            DropdownMenuItem(text = PlaceDetailScreenSingletons.placeDetailMenuDelete, onClick = {
                                menu = false; confirmDelete = true
                            })
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PlaceBody(p, vm, settings)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.navigateTo(p); onShowOnMap() }, content = PlaceDetailScreenSingletons.placeDetailNavigateButton)
                OutlinedButton(onClick = { vm.showOnMap(p); onShowOnMap() }, content = PlaceDetailScreenSingletons.placeDetailShowOnMapButton)
                OutlinedButton(onClick = { exporting = true }, content = PlaceDetailScreenSingletons.placeDetailShareButton)
                if (p.placeType == PlaceType.ROUTE && p.planJson != null) {
                    OutlinedButton(onClick = { onOpenPlan(p.id) }) { Text("Route plan") }
                }
                if (p.placeType == PlaceType.TRACK) {
                    OutlinedButton(onClick = { sharingImage = true }, content = PlaceDetailScreenSingletons.placeDetailShareImageButton)
                }
                // Offered only while some vertex still lacks an elevation.
                if (p.placeType != PlaceType.WAYPOINT && p.points.any { it.ele == null }) {
                    OutlinedButton(onClick = { vm.fillElevations(p) }, content = PlaceDetailScreenSingletons.placeDetailAddElevationsButton)
                }
                if (p.placeType == PlaceType.TRACK) {
                    OutlinedButton(
                        onClick = { TrackRecorderService.continueTrack(context, p.id); onShowOnMap() },
                        content = PlaceDetailScreenSingletons.placeDetailResumeTrack,
                    )
                }
            }
            DescriptionEditor(p, vm)
            if (p.placeType == PlaceType.WAYPOINT) AlertRadiusSetting(p, vm, settings)
            if (p.placeType == PlaceType.ROUTE || p.placeType == PlaceType.AREA) PointsEditor(p, vm, settings)
        }
    }

    if (renaming) {
        NameDialog("Rename", p.name, onDismiss = { renaming = false }, onSave = { name ->
            vm.update(p.copy(name = name.ifBlank { p.name }))
            renaming = false
        }, confirm = "Rename")
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete “${p.name}”?") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(p); onBack() }, content = PlaceDetailScreenSingletons.placeDetailDeleteConfirm)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = PlaceDetailScreenSingletons.placeDetailDeleteDismiss) },
        )
    }
    if (exporting) ExportDialog(vm, ExportRequest(p.name, listOf(p)), onDismiss = { exporting = false })
    if (sharingImage) ShareTrackImageSheet(p.id, settings, onDismiss = { sharingImage = false })
}

/** Name, kind, folder (with the move menu), position or stats, and the profile charts. */
@Composable
private fun PlaceBody(p: PlacemarkEntity, vm: PlacesViewModel, settings: Settings) {
    val folders by vm.folders.collectAsState()
    val units = settings.units
    val pts = p.points
    val stats = remember(p.pointsJson, p.type) { PlaceStatsCalculator.compute(p.placeType, pts) }
    var folderMenu by remember { mutableStateOf(false) }

    Text(p.name, style = MaterialTheme.typography.headlineSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(p.placeType.label, style = MaterialTheme.typography.bodyMedium)
        Box {
            TextButton(onClick = { folderMenu = true }) {
                Text("Folder: ${folders.firstOrNull { it.id == p.folderId }?.name ?: "—"}")
            }
            DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                folders.filter { it.id != p.folderId }.forEach { f ->
                    DropdownMenuItem(text = { Text("Move to ${f.name}") }, onClick = {
                        folderMenu = false; vm.moveToFolder(p, f.id)
                    })
                }
            }
        }
    }
    if (p.placeType == PlaceType.WAYPOINT) {
        pts.firstOrNull()?.let { pt ->
            Text(Coordinates.format(pt.geo, CoordFormat.of(settings.coordFormat)))
            pt.ele?.let { Text("Elevation ${Units.altitudeFromMeters(it, units)}") }
        }
        // A photo waypoint's photo, decoded off the main thread; nothing shows until it is, or if
        // the file can't be read.
        val photo by produceState<Bitmap?>(null, p.photoPath) {
            value = p.photoPath?.let { withContext(Dispatchers.IO) { loadPhotoBitmap(it) } }
        }
        photo?.let { Image(it.asImageBitmap(), contentDescription = "Photo", modifier = Modifier.fillMaxWidth()) }
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Metric("Distance", Units.distance(stats.lengthM, units))
        if (stats.gainM != null) Metric("3D distance", Units.distance(stats.length3dM, units))
        stats.areaM2?.let { Metric("Area", "%.2f ha".format(it / 10_000)) }
        stats.perimeterM?.let { Metric("Perimeter", Units.distance(it, units)) }
        stats.gainM?.let { Metric("Climb", "+" + Units.altitudeFromMeters(it, units)) }
        stats.lossM?.let { Metric("Descent", "−" + Units.altitudeFromMeters(it, units)) }
        stats.minEleM?.let { Metric("Lowest", Units.altitudeFromMeters(it, units)) }
        stats.maxEleM?.let { Metric("Highest", Units.altitudeFromMeters(it, units)) }
        stats.durationS?.let { Metric("Time", duration(it)) }
        stats.movingS?.let { Metric("Moving time", duration(it)) }
        stats.movingSpeedMps?.let { Metric("Moving speed", Units.speedFromMps(it, units)) }
        stats.maxSpeedMps?.let { Metric("Max speed", Units.speedFromMps(it, units)) }
        p.steps?.takeIf { it > 0 }?.let { Metric("Steps", "%,d".format(it)) }
    }
    // A recorded track's time per detected activity, longest first.
    p.extraStats?.byActivity?.entries?.sortedWith(ActivityCardSplitComparator())?.forEach { (name, split) ->
        val activity = TrackActivity.of(name) ?: return@forEach
        Text(
            "${activity.emoji} ${activity.label} · ${duration(split.seconds)} · ${Units.distance(split.distanceM, units)}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    val profile = remember(p.pointsJson) { PlaceStatsCalculator.elevationProfile(pts) }
    var cursor by remember { mutableStateOf<Int?>(null) }
    if (profile.size >= 2) {
        Text("Elevation profile", style = MaterialTheme.typography.titleSmall)
        ProfileChart(
            points = profile,
            cursor = cursor,
            onCursor = { cursor = it },
            yLabel = { Units.altitudeFromMeters(it, units) },
            xLabel = { Units.distance(it, units) },
            description = "Elevation profile of ${p.name}",
            modifier = Modifier.fillMaxWidth().height(160.dp),
        )
    }
    if (p.placeType == PlaceType.TRACK) {
        val speed = remember(p.pointsJson) { PlaceStatsCalculator.speedProfile(pts) }
        var speedCursor by remember { mutableStateOf<Int?>(null) }
        if (speed.size >= 2) {
            Text("Speed", style = MaterialTheme.typography.titleSmall)
            ProfileChart(
                points = speed,
                cursor = speedCursor,
                onCursor = { speedCursor = it },
                yLabel = { Units.speedFromMps(it, units) },
                xLabel = { duration(it.toLong()) },
                description = "Speed over time of ${p.name}",
                modifier = Modifier.fillMaxWidth().height(140.dp),
            )
        }
    }
}

/** The description, with an editor behind "Edit description". */
@Composable
private fun DescriptionEditor(p: PlacemarkEntity, vm: PlacesViewModel) {
    var editing by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable(p.id) { mutableStateOf(p.description) }
    if (!editing) {
        if (p.description.isNotBlank()) Text(p.description, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { text = p.description; editing = true }, content = PlaceDetailScreenSingletons.placeDetailEditDescriptionButton)
        return
    }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = PlaceDetailScreenSingletons.placeDetailDescriptionLabel,
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { vm.update(p.copy(description = text.trim())); editing = false }, content = PlaceDetailScreenSingletons.placeDetailSaveButton)
        OutlinedButton(onClick = { editing = false }, content = PlaceDetailScreenSingletons.placeDetailCancelButton)
    }
}
