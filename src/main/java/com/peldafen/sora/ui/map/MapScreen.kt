/*
 * Builds the Map tab by collecting state flows from MapViewModel, PlacesViewModel and the app's
 * route planner, and by holding the screen's own UI state locally: the open sheet, dialog and
 * tool, the drop-zone editor mode and the points being drawn. On each recomposition it rebuilds
 * one GeoJson value per map group and hands them to ParaMap, whose taps go through onMapClick in a
 * fixed priority: measuring tool, editor modes, planner, then selection. Menu and quick-action
 * choices all pass through run, which only sets state or calls a navigation callback; the blocks
 * after the map then show whatever sheet, dialog or prompt that state names. Naming is the
 * hand-off for anything created: several paths set it, and the NameDialog at the end saves the
 * item and clears the tool or draft it came from.
 */
package com.peldafen.sora.ui.map

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.core.content.FileProvider
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.share.ShareTrackImageSheet
import com.peldafen.sora.ui.tracks.RecorderPanel
import java.io.File
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.points
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.maps.DzLayers
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.GridLines
import com.peldafen.sora.core.maps.MapStyleBuilder.Group
import com.peldafen.sora.core.maps.PlaceLayers
import com.peldafen.sora.core.maps.PlanLayers
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.tiles.RadarFrames
import com.peldafen.sora.core.tiles.SatelliteSourcePicker
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.ui.mapcore.CameraInfo
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.RuntimeRaster
import com.peldafen.sora.ui.places.NameDialog
import com.peldafen.sora.ui.places.PlacesScreen
import com.peldafen.sora.ui.places.PlacesViewModel
import com.peldafen.sora.ui.plan.ComposableSingletonsPlannerPanel
import com.peldafen.sora.ui.plan.PlanSlot
import com.peldafen.sora.ui.plan.PlannerHideAction
import com.peldafen.sora.ui.plan.PlannerPanel
import com.peldafen.sora.ui.plan.RouteMapsSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What an open name prompt will create. */
private sealed interface Naming {
    /**
     * Set from the Add dialog, the recorder sheet or the long-press menu, and saved through
     * places.addWaypoint.
     */
    data class Waypoint(val at: GeoPoint) : Naming
    /**
     * Built from the measuring tool's Save with toolPoints.toList(), so the points are a separate
     * list and later edits to toolPoints do not change a prompt that is already open.
     */
    data class Shape(val type: PlaceType, val points: List<GeoPoint>) : Naming
    /**
     * Built from the drop-zone editor's draft, which needs at least three points before Save is
     * enabled, and saved through vm.saveArea.
     */
    data class DzArea(val kind: AreaKind, val points: List<GeoPoint>) : Naming
    /**
     * Only offered while no drop zone exists; the point is the map centre when the button was
     * pressed.
     */
    data class NewDz(val at: GeoPoint) : Naming
}

/**
 * The Map tab: the map with the active drop zone (its landing areas, target, hazards, landing
 * pattern, spot plan and exit wind), the user's places and position, and the map tools of
 * [MapAction] (layers, offline areas, search, target finder, measuring and drawing, terrain, grid,
 * sensors, pictures, workspaces and the drop-zone editor). The "Plan" action opens the route
 * planner's panel on the map, where each tap adds a point.
 *
 * [initialLayerKey] switches one drop-zone layer on ("radar" or "ir"); [initialEditMode] opens the
 * drop-zone editor. [onPlaceClick] opens a place's details; [onLiveClick], [onCompassClick],
 * [onRouteClick] and [onPlanner3dClick] open the tracks, the compass, the planned route's details and its 3D view.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MapScreen(
    settings: Settings,
    initialLayerKey: String,
    initialEditMode: Boolean,
    onPlaceClick: (Long) -> Unit,
    onLiveClick: () -> Unit,
    onCompassClick: () -> Unit,
    onRouteClick: () -> Unit,
    onPlanner3dClick: () -> Unit,
) {
    // Both view models and the controller below are created through this context's app container.
    val context = LocalContext.current
    val container = context.appContainer
    // viewModel with a factory lambda keeps one instance per ViewModelStoreOwner, so the
    // MapViewModel survives recomposition and is not rebuilt on each pass.
    val vm: MapViewModel = viewModel { MapViewModel(container) }
    val places: PlacesViewModel = viewModel { PlacesViewModel(container) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Remembered so every effect, callback and ParaMap share one controller; moveTo, fit,
    // setRuntimeRaster and featureAt all act on the same map.
    val controller = remember { ParaMapController() }
    val units = settings.units

    val style by vm.style.collectAsState()
    val dz by vm.activeDz.collectAsState()
    val areas by vm.areas.collectAsState()
    val hazards by vm.hazards.collectAsState()
    val lastTrack by vm.lastTrack.collectAsState()
    val position by vm.position.collectAsState()
    val radar by vm.radar.collectAsState()
    val contours by vm.contours.collectAsState()
    val slope by vm.slope.collectAsState()
    val recorder by vm.recorder.collectAsState()
    val drawable by places.drawable.collectAsState()
    val target by places.target.collectAsState()
    val focus by places.focus.collectAsState()
    // Kept as a State object instead of a delegated value because collectImageOverlays takes the
    // State itself; the effect below keys on overlays.value.
    val overlays = places.overlays.collectAsState()
    val hazardsMessage by vm.hazardsMessage.collectAsState()
    val offlineMessage by vm.offlineMessage.collectAsState()
    val radarError by vm.radarError.collectAsState()
    val placeMessage by places.message.collectAsState()
    val dzPlan by vm.dzPlan.collectAsState()
    // The planner comes from the container, not a view model; its state feeds the PLAN and
    // PLAN_DASHED groups, the panel and the planner's snackbar notices.
    val planner = container.planner
    val plan by planner.state.collectAsState()

    var camera by remember { mutableStateOf<CameraInfo?>(null) }
    // sheet, dialog, tool, dzEditor, editMode, areaKind and follow use rememberSaveable and
    // survive activity recreation; the remembered values, such as camera, selection and point
    // lists, start over.
    var sheet by rememberSaveable { mutableStateOf(MapSheet.NONE) }
    var dialog by rememberSaveable { mutableStateOf(MapDialog.NONE) }
    var tool by rememberSaveable { mutableStateOf(MapTool.NONE) }
    // A snapshot state list, so adding or removing a point recomposes the measure layer. It is
    // only remembered while tool is saveable, so a tool restored after recreation starts with no
    // points.
    val toolPoints = remember { mutableStateListOf<GeoPoint>() }
    // Read from initialEditMode only on first composition; later changes to the parameter do not
    // reopen the editor.
    var dzEditor by rememberSaveable { mutableStateOf(initialEditMode) }
    var editMode by rememberSaveable { mutableStateOf(EditMode.NONE) }
    var areaKind by rememberSaveable { mutableStateOf(AreaKind.LANDING) }
    // Corners of the drop-zone area being drawn; taps and the Add point button append to it while
    // editMode is DRAW_AREA.
    val draft = remember { mutableStateListOf<GeoPoint>() }
    // Only radar and ir come from initialLayerKey: "radar" gives radar = true, ir = false; "ir"
    // the reverse; any other string leaves both false.
    var layers by remember { mutableStateOf(DzLayerToggles(radar = initialLayerKey == "radar", ir = initialLayerKey == "ir")) }
    var follow by rememberSaveable { mutableStateOf(false) }
    // The placemark whose bar shows and whose feature is drawn as selected; set by taps, the
    // places sheet and focus requests.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // A magenta pin set by a search result with no planner slot or by the target finder's Show.
    var picked by remember { mutableStateOf<GeoPoint?>(null) }
    var longPress by remember { mutableStateOf<GeoPoint?>(null) }
    var naming by remember { mutableStateOf<Naming?>(null) }
    var areaToDelete by remember { mutableStateOf<LandingAreaEntity?>(null) }
    var pictureUri by remember { mutableStateOf<Uri?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // The planner slot a search was opened for; null when the search only drops a pin.
    var planSlot by remember { mutableStateOf<PlanSlot?>(null) }
    // Survives recompositions and is handed to collectImageOverlays together with the overlays
    // State.
    val bitmapCache = remember { mutableMapOf<String, Bitmap>() }

    // Null until the position flow delivers a fix; every action that needs the user's position
    // checks this.
    val me = position?.let { GeoPoint(it.latitude, it.longitude) }
    // Null until ParaMap reports a camera, so centre-based buttons stay disabled or do nothing
    // until then.
    val centre = camera?.center
    // Closes over units, so measure and navigation labels follow the units setting on the next
    // recomposition.
    val fmt: (Double) -> String = { Units.distance(it, units) }

    // ---- Location permission: the position stream starts once it is granted ----
    fun granted() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // Checked once when first composed; granted() is true if either the fine or the coarse
    // permission is held.
    var hasLocation by remember { mutableStateOf(granted()) }
    // The result map holds one Boolean per requested permission; granting either one is enough to
    // start the position stream.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) { hasLocation = true; vm.onLocationPermission() }
    }
    // Keyed on Unit, so it runs once when the screen enters composition: it starts the stream if
    // allowed, otherwise asks for both permissions.
    LaunchedEffect(Unit) {
        if (hasLocation) vm.onLocationPermission()
        else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // GetContent gives null when the user backs out, which leaves pictureUri null and the
    // calibration dialog closed.
    val picturePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> pictureUri = uri }
    // A photo waypoint from the recorder: the camera writes into a file of the app's own, shared
    // with it through the FileProvider.
    var photoFile by remember { mutableStateOf<File?>(null) }
    // Reads the file set just before launch in the recorder sheet and the position at the moment
    // the camera returns; photoFile is cleared afterwards either way.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        val f = photoFile
        if (f != null && me != null) places.addPhotoWaypoint("Photo waypoint", me, f)
        photoFile = null
    }
    // Non-null while the track image share sheet is open; cleared by its dismiss callback.
    var shareTrackId by remember { mutableStateOf<Long?>(null) }

    // The map opens on the drop zone, and follows when another one becomes active.
    LaunchedEffect(dz?.id) { dz?.let { controller.moveTo(it.location, 13.0) } }
    // A newly loaded style has a camera before anyone moves the map.
    LaunchedEffect(controller.styleVersion) { controller.camera()?.let { camera = it } }

    // ---- Layers set on the map at run time ----
    LaunchedEffect(layers.radar) { if (layers.radar && radar == null) vm.loadRadar() }
    // Rebuilds the radar raster when the toggle or the loaded frames change, using only the newest
    // frame; when the layer is off or there is no frame it passes null for the "radar" key.
    LaunchedEffect(layers.radar, radar) {
        val frames = radar
        val last = frames?.frames?.lastOrNull()
        controller.setRuntimeRaster(
            "radar",
            if (layers.radar && frames != null && last != null) RuntimeRaster(frames.template(last), RadarFrames.MAX_ZOOM, 0.7f) else null,
        )
    }
    // The camera centre once known, otherwise the drop zone's location; null when neither exists.
    val irLon = (centre ?: dz?.location)?.lon
    // Keyed on the whole-degree longitude so the satellite source is picked again only when the
    // centre crosses a degree: 7.2 to 7.9 does not re-run, 7.9 to 8.1 does. toInt truncates toward
    // zero, so -0.5 and 0.5 share key 0.
    LaunchedEffect(layers.ir, irLon?.toInt()) {
        val src = irLon?.let { SatelliteSourcePicker.pick(it) }
        controller.setRuntimeRaster("ir", if (layers.ir && src != null) RuntimeRaster(src.template, src.maxZoom, 0.6f) else null)
    }
    // Builds the overlay bitmaps on the IO dispatcher, then passes them to the controller back on
    // the effect's own dispatcher.
    LaunchedEffect(overlays.value) {
        controller.setImageOverlays(withContext(Dispatchers.IO) { collectImageOverlays(overlays, bitmapCache) })
    }
    // Fits the map to the focused place, selects it, and only then calls consumeFocus.
    LaunchedEffect(focus) {
        focus?.let { f ->
            controller.fit(f.points)
            selectedId = f.placemarkId
            places.consumeFocus()
        }
    }
    // Refreshes contours and slope when these settings change; camera idle refreshes them again as
    // the map moves.
    LaunchedEffect(settings.showContours, settings.contourIntervalM, settings.showSlope) {
        vm.refreshContours(camera, settings)
        vm.refreshSlope(camera, settings)
    }
    // showSnackbar suspends until each message is dismissed, so the messages show one after
    // another, and all four are set to null only after the last one.
    LaunchedEffect(hazardsMessage, offlineMessage, radarError, placeMessage) {
        listOfNotNull(hazardsMessage, offlineMessage, radarError, placeMessage).forEach { snackbar.showSnackbar(it) }
        vm.hazardsMessage.value = null
        vm.offlineMessage.value = null
        vm.radarError.value = null
        places.message.value = null
    }
    // The planner's notices (saved, nothing to save yet) while the map hosts its panel.
    LaunchedEffect(plan.message) {
        // consumeMessage runs only after the snackbar has been dismissed.
        plan.message?.let { snackbar.showSnackbar(it); planner.consumeMessage() }
    }

    // Recomputed on every recomposition from the collected state; ParaMap receives the whole map
    // each time.
    val groups = run {
        val c = camera
        // The grid needs the camera's bounds, so it stays empty until a camera is known or while
        // showGrid is off.
        val grid = if (settings.showGrid && c != null) {
            val f = CoordFormat.of(settings.coordFormat)
            // UTM, MGRS and USNG readers get UTM grid lines; every other coordinate format gets
            // latitude and longitude lines.
            if (f == CoordFormat.UTM || f == CoordFormat.MGRS || f == CoordFormat.USNG) GridLines.utm(c.north, c.south, c.east, c.west)
            else GridLines.latLon(c.north, c.south, c.east, c.west)
        } else GeoJson.EMPTY
        // Groups whose layer is off still get an entry, set to GeoJson.EMPTY, so each group is
        // always present in the map.
        mapOf(
            Group.SLOPE to (slope ?: GeoJson.EMPTY),
            Group.CONTOURS to (contours ?: GeoJson.EMPTY),
            Group.GRID to grid,
            Group.HAZARDS to if (layers.hazards) DzLayers.hazards(hazards) else GeoJson.EMPTY,
            Group.AREAS to DzLayers.areas(areas),
            Group.PLACEMARKS to PlaceLayers.placemarks(drawable, selectedId),
            Group.PLAN_DASHED to plan.layers.dashed,
            Group.PLAN to plan.layers.solid,
            Group.OVERLAY to DzLayers.overlay(dz?.target, dzPlan?.exitWind, dzPlan?.spot, layers.wind, layers.spot),
            Group.DASHED to DzLayers.dashed(dzPlan?.pattern, dzPlan?.spot, layers.pattern, layers.spot),
            Group.TRACKS to if (layers.track) DzLayers.track(lastTrack.map { GeoPoint(it.latitude, it.longitude) }) else GeoJson.EMPTY,
            Group.MEASURE to if (tool != MapTool.NONE) PlaceLayers.measure(toolPoints, tool == MapTool.AREA, centre, "#FF8A00", fmt) else GeoJson.EMPTY,
            Group.DRAW to if (editMode == EditMode.DRAW_AREA) DzLayers.draw(draft) else GeoJson.EMPTY,
            Group.MARKERS to GeoJson.merge(
                DzLayers.markers(dz, dzPlan?.pattern, dzPlan?.spot, layers.pattern, layers.spot),
                PlaceLayers.navLine(me, target?.point, target?.path.orEmpty(), fmt),
                picked?.let { GeoJson.collection(listOf(GeoJson.point(it, mapOf("color" to "#E040FB", "radius" to 8)))) } ?: GeoJson.EMPTY,
            ),
            Group.ME to (me?.let { GeoJson.collection(listOf(GeoJson.point(it, mapOf("color" to "#2962FF", "radius" to 7)))) } ?: GeoJson.EMPTY),
        )
    }

    // Returns true when the tap was used. The first branch that applies wins, so a running
    // measuring tool takes taps even while the editor or the planner is open.
    fun onMapClick(p: GeoPoint): Boolean = when {
        // Each tap adds a point while any tool runs; nothing is selected.
        tool != MapTool.NONE -> { toolPoints += p; true }
        editMode == EditMode.DRAW_AREA -> { draft += p; true }
        // Setting the target and moving the drop zone are one-tap modes: editMode falls back to
        // NONE after the tap.
        editMode == EditMode.SET_TARGET -> { vm.setTarget(p); editMode = EditMode.NONE; true }
        editMode == EditMode.MOVE_DZ -> { vm.moveDz(p); editMode = EditMode.NONE; true }
        // The planner only takes taps when the drop-zone editor is closed, matching the condition
        // that shows its panel.
        plan.visible && !dzEditor -> {
            // While the planner's panel shows, a tap on the plan's own points or legs selects or
            // splits them; a tap on a waypoint takes its position and name.
            val hit = (controller.featureAt(p, Group.PLAN) ?: controller.featureAt(p, Group.PLAN_DASHED))?.let { f ->
                fun number(key: String) = f.takeIf { it.hasProperty(key) }?.getNumberProperty(key)
                // Each of kind, anchor and leg is null when the feature lacks that property, so
                // hitOf receives nulls for a tap on a feature that carries none of them.
                PlanLayers.hitOf(f.takeIf { it.hasProperty(PlanLayers.KIND) }?.getStringProperty(PlanLayers.KIND), number(PlanLayers.ANCHOR), number(PlanLayers.LEG))
            }
            // Only waypoints are passed on as a place, with their first point and name; a tap on a
            // route or area gives null here.
            val pid = controller.featureAt(p, Group.PLACEMARKS)?.takeIf { it.hasProperty(PlaceLayers.PID) }?.getNumberProperty(PlaceLayers.PID)?.toLong()
            val place = drawable.firstOrNull { it.id == pid && it.type == PlaceType.WAYPOINT }?.let { it.points.first() to it.name }
            planner.onMapTap(p, hit, place)
            true
        }
        else -> {
            // Outside every mode a tap selects a placemark first, then, in the editor only, an
            // area with at least three corners that contains the point.
            val f = controller.featureAt(p, Group.PLACEMARKS)
            val pid = f?.takeIf { it.hasProperty(PlaceLayers.PID) }?.getNumberProperty(PlaceLayers.PID)?.toLong()
            val area = if (dzEditor) areas.firstOrNull { it.points.size >= 3 && GeoMath.contains(it.points, p) } else null
            when {
                pid != null -> { selectedId = pid; true }
                // A tapped area opens the delete confirmation instead of being selected.
                area != null -> { areaToDelete = area; true }
                else -> { selectedId = null; false }
            }
        }
    }

    // Closes the overflow menu first, so a choice made from it leaves the menu shut.
    fun run(a: MapAction) {
        menuOpen = false
        when (a) {
            MapAction.LAYERS -> sheet = MapSheet.LAYERS
            MapAction.PLACES -> sheet = MapSheet.PLACES
            MapAction.ADD -> dialog = MapDialog.ADD
            // Measuring starts from an empty point list each time.
            MapAction.MEASURE -> { tool = MapTool.MEASURE; toolPoints.clear() }
            MapAction.PLAN -> planner.show()
            MapAction.SEARCH -> sheet = MapSheet.SEARCH
            MapAction.TARGET -> dialog = MapDialog.TARGET
            // The recorder panel starts (with a name and activity), controls and stops a recording.
            MapAction.RECORD -> when {
                // Opens the recorder if a recording is already running or location is allowed;
                // otherwise it only shows the permission snackbar.
                recorder.recording || hasLocation -> sheet = MapSheet.RECORDER
                else -> scope.launch { showLocationPermissionSnackbar(snackbar) }
            }
            MapAction.TRACKS -> onLiveClick()
            MapAction.DOWNLOAD -> sheet = MapSheet.OFFLINE
            // Writes the opposite of the current setting, so the grid toggles each time.
            MapAction.GRID -> vm.setShowGrid(!settings.showGrid)
            MapAction.TERRAIN -> dialog = MapDialog.TERRAIN
            MapAction.COMPASS -> onCompassClick()
            MapAction.GNSS -> dialog = MapDialog.GNSS
            // Asks for any image type; the chosen Uri opens the calibration dialog at the end.
            MapAction.PICTURE -> picturePicker.launch("image/*")
            MapAction.WORKSPACES -> dialog = MapDialog.WORKSPACES
            // Only opens the editor; the editor's own buttons set editMode.
            MapAction.DZ -> dzEditor = true
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Opens on the drop zone if there is one, otherwise on the user's position.
        ParaMap(
            styleUri = style?.uri,
            controller = controller,
            groups = groups,
            modifier = Modifier.fillMaxSize(),
            initialCenter = dz?.location ?: me,
            showMyLocation = hasLocation,
            orientation = settings.mapOrientation,
            followMe = follow,
            onClick = ::onMapClick,
            onLongClick = { p -> longPress = p; true },
            onCameraIdle = { cam ->
                camera = cam
                vm.refreshContours(cam, settings)
                vm.refreshSlope(cam, settings)
            },
            onFollowDismissed = { follow = false },
        )
        // The point a tool adds from the centre.
        if (tool != MapTool.NONE || editMode == EditMode.DRAW_AREA) {
            // Marks the centre point that onAddCentre and the editor's Add point button use.
            Text("＋", Modifier.align(Alignment.Center), style = MaterialTheme.typography.headlineMedium)
        }

        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth()) {
            Surface(Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The quick actions scroll sideways, so a narrow screen keeps the fixed buttons
                    // (orientation, location, more) in reach.
                    Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                        // The quick actions come from settings.quickActions; every action is also
                        // listed in the overflow menu below.
                        MapAction.parse(settings.quickActions).forEach { a ->
                            IconButton(onClick = { run(a) }) { Icon(a.icon, contentDescription = a.label) }
                        }
                    }
                    // Any value other than "NORTH" or "COMPASS", including "TRACK", leads back to
                    // "NORTH", and only that step resets the map's bearing.
                    IconButton(onClick = {
                        // North up → compass up → track up → north up.
                        val next = when (settings.mapOrientation) { "NORTH" -> "COMPASS"; "COMPASS" -> "TRACK"; else -> "NORTH" }
                        vm.setOrientation(next)
                        if (next == "NORTH") controller.resetNorth()
                        scope.launch { if (next == "NORTH") showNorthUpMessage(snackbar) else showRotationModeMessage(snackbar, next) }
                    }) { Icon(Icons.Filled.Explore, contentDescription = "Map orientation") }
                    // Following starts only with a fix; ParaMap's onFollowDismissed turns it off
                    // again.
                    IconButton(onClick = {
                        if (me == null) scope.launch { showGpsWaitMessage(snackbar) }
                        else { follow = true; controller.moveTo(me, 15.0) }
                    }) { Icon(Icons.Filled.MyLocation, contentDescription = "My location") }
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = ComposableSingletonsMapTools.moreVertIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Lists every MapAction with its help text, then one extra entry for
                            // the plan's 3D view.
                            MapAction.entries.forEach { a ->
                                DropdownMenuItem(
                                    text = { Column { Text(a.label); Text(a.help, style = MaterialTheme.typography.bodySmall) } },
                                    leadingIcon = { Icon(a.icon, contentDescription = null) },
                                    onClick = { run(a) },
                                )
                            }
                            DropdownMenuItem(text = { Text("3D view of the plan") }, onClick = { menuOpen = false; onPlanner3dClick() })
                        }
                    }
                }
            }
            // Shown only when baseAvailable is exactly false; with no style loaded yet the check
            // is null and the card stays hidden.
            if (style?.baseAvailable == false) Card(Modifier.padding(8.dp), content = ComposableSingletonsMapScreen.baseMapUnavailableCard)
        }

        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            SnackbarHost(snackbar)
            // The spot plan's figures that its drawing can't show: the ground speed on jump run
            // and the seconds between groups that the separation setting gives.
            val spot = dzPlan?.spot
            // Example: heading 270 and separation settings giving 8 seconds read as "Jump run"
            // with the formatted bearing, the ground speed in the chosen units, "8 s between
            // groups" and the exit wind.
            if (layers.spot && spot != null) {
                Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    Text(
                        "Jump run ${Units.bearing(spot.jumpRunHeadingDeg)} · ${Units.speedFromKnots(spot.groundSpeedKt.toDouble(), units)} " +
                            "over ground · ${spot.separationSeconds} s between groups · exit wind " +
                            "${Units.bearing(spot.exitWindDirDeg.toDouble())} ${Units.speedFromKnots(spot.exitWindKt.toDouble(), units)}",
                        Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Stops through the service, not the view model; the card disappears when the recorder
            // state reports it is no longer recording.
            if (recorder.recording) {
                Card(Modifier.fillMaxWidth().padding(8.dp)) {
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Recording · ${Units.distance(recorder.distanceM, units)}", Modifier.weight(1f))
                        TextButton(onClick = { TrackRecorderService.stopRecording(context) }, content = ComposableSingletonsMapTools.stopText)
                    }
                }
            }
            // Shown whenever a navigation target exists, even with other panels open; Stop clears
            // the target.
            target?.let { t -> NavBar(t, me, units, onStop = { places.clearTarget() }) }
            val selected = selectedId?.let { id -> drawable.firstOrNull { it.id == id } }
            // Hidden while a tool or the editor is open, though selectedId itself is kept.
            if (selected != null && tool == MapTool.NONE && !dzEditor) {
                SelectedPlaceBar(
                    selected.name,
                    onNavigate = { places.navigateTo(selected.name, selected.points.first()) },
                    onDetails = { onPlaceClick(selected.id) },
                    onClose = { selectedId = null },
                )
            }
            // Same condition as the planner branch of onMapClick, plus no tool open; the tool
            // would take the taps first anyway.
            if (plan.visible && tool == MapTool.NONE && !dzEditor) {
                // Scrolls within half the screen, so the map stays in reach for taps.
                Column(
                    Modifier.heightIn(max = (LocalConfiguration.current.screenHeightDp / 2).dp)
                        .verticalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // PlannerHideAction wraps the planner as a click handler, so this button hides
                    // the panel through the planner.
                    IconButton(onClick = PlannerHideAction(planner), content = ComposableSingletonsPlannerPanel.closePlannerIcon)
                    PlannerPanel(
                        planner, plan, units, me,
                        centre = { camera?.center },
                        onSearch = { slot -> planSlot = slot; sheet = MapSheet.SEARCH },
                        onDetails = onRouteClick,
                        on3d = onPlanner3dClick,
                        onDownloadMaps = { sheet = MapSheet.ROUTE_MAPS },
                    )
                }
            }
            // The panel edits the same toolPoints that taps fill; Save copies them into a naming
            // prompt, Close clears them.
            if (tool != MapTool.NONE) {
                ToolPanel(
                    tool, toolPoints, units, me,
                    onAddCentre = { centre?.let { toolPoints += it } },
                    onAdd = { toolPoints += it },
                    onUndo = { toolPoints.removeAt(toolPoints.lastIndex) },
                    onSave = { naming = Naming.Shape(if (tool == MapTool.AREA) PlaceType.AREA else PlaceType.ROUTE, toolPoints.toList()) },
                    onClose = { tool = MapTool.NONE; toolPoints.clear() },
                )
            }
            // The editor card follows a single choice: no drop zone, drawing an area, a one-tap
            // mode, or the menu of edit buttons.
            if (dzEditor) {
                Card(Modifier.fillMaxWidth().padding(8.dp)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        val d = dz
                        Text(d?.name ?: "No drop zone yet", fontWeight = FontWeight.SemiBold)
                        when {
                            // Without a drop zone the only action is creating one at the map
                            // centre, disabled until the camera is known.
                            d == null -> Button(
                                onClick = { centre?.let { naming = Naming.NewDz(it) } },
                                enabled = centre != null,
                                content = ComposableSingletonsMapScreen.createDzAtCentreButton,
                            )
                            editMode == EditMode.DRAW_AREA -> {
                                Text("${areaKind.label}: tap its corners on the map (${draft.size} so far)", style = MaterialTheme.typography.bodySmall)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    OutlinedButton(onClick = { centre?.let { draft += it } }, content = ComposableSingletonsMapTools.addPointText)
                                    // Disabled on an empty draft, so Undo always has a last point
                                    // to remove.
                                    OutlinedButton(onClick = { draft.removeAt(draft.lastIndex) }, enabled = draft.isNotEmpty(),
                                        content = ComposableSingletonsMapScreen.undoPointButton)
                                    // A polygon needs at least three corners, the same minimum
                                    // onMapClick uses before an area can be tapped for deletion.
                                    Button(onClick = { naming = Naming.DzArea(areaKind, draft.toList()) }, enabled = draft.size >= 3,
                                        content = ComposableSingletonsMapScreen.saveAreaButton)
                                    // Cancel throws the draft away and returns to the menu of edit
                                    // buttons.
                                    TextButton(onClick = { draft.clear(); editMode = EditMode.NONE }, content = ComposableSingletonsMapScreen.dzEditorCancelButton)
                                }
                            }
                            // Covers SET_TARGET and MOVE_DZ; the next map tap completes either
                            // one.
                            editMode != EditMode.NONE -> {
                                Text(if (editMode == EditMode.SET_TARGET) "Tap the map where the target is" else "Tap the map where the drop zone is",
                                    style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = { editMode = EditMode.NONE }, content = ComposableSingletonsMapScreen.dzEditorCancelButton)
                            }
                            else -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each area button starts a fresh draft of its kind.
                                fun draw(kind: AreaKind) { areaKind = kind; draft.clear(); editMode = EditMode.DRAW_AREA }
                                OutlinedButton(onClick = { draw(AreaKind.LANDING) }, content = ComposableSingletonsMapScreen.landingAreaButton)
                                OutlinedButton(onClick = { editMode = EditMode.SET_TARGET }, content = ComposableSingletonsMapScreen.targetButton)
                                OutlinedButton(onClick = { draw(AreaKind.OUT) }, content = ComposableSingletonsMapScreen.alternateOutButton)
                                OutlinedButton(onClick = { draw(AreaKind.HAZARD) }, content = ComposableSingletonsMapScreen.hazardButton)
                                OutlinedButton(onClick = { editMode = EditMode.MOVE_DZ }, content = ComposableSingletonsMapScreen.moveDzPinButton)
                            }
                        }
                        // Shown only from the menu state, where onMapClick's area hit test
                        // applies.
                        if (d != null && editMode == EditMode.NONE && areas.isNotEmpty()) {
                            Text("Tap an area on the map to delete it.", style = MaterialTheme.typography.bodySmall)
                        }
                        // Done leaves the editor and discards any unfinished draft and mode.
                        TextButton(onClick = { dzEditor = false; editMode = EditMode.NONE; draft.clear() },
                            content = ComposableSingletonsMapScreen.dzEditorDoneButton)
                    }
                }
            }
            // A blank or missing attribution shows nothing.
            style?.attribution?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // ---- Sheets ----
    when (sheet) {
        // The layers sheet receives the current toggles and replaces them whole through onLayers.
        MapSheet.LAYERS -> LayersSheet(vm, settings, layers, onLayers = { layers = it },
            onMessage = { m -> scope.launch { snackbar.showSnackbar(m) } }, onDismiss = { sheet = MapSheet.NONE })
        // Fits the map to the area's bounds using its north-west and south-east corners, then
        // closes the sheet.
        MapSheet.OFFLINE -> OfflineSheet(vm, settings, camera, dz,
            onShow = { a ->
                controller.fit(listOf(GeoPoint(a.meta.north, a.meta.west), GeoPoint(a.meta.south, a.meta.east)))
                sheet = MapSheet.NONE
            },
            onDismiss = { sheet = MapSheet.NONE })
        // Results are ranked from the user's position, or from the map centre when there is no
        // fix.
        MapSheet.SEARCH -> SearchSheet(vm, settings, me ?: centre,
            onPick = { r ->
                // A search for a planner slot puts the result there instead of a pin.
                when (planSlot) {
                    // With a planner slot the result goes into the plan instead of a pin; planSlot
                    // is cleared afterwards so a later plain search drops a pin again.
                    PlanSlot.START -> planner.setStart(r.point, r.name)
                    PlanSlot.END -> planner.setEnd(r.point, r.name)
                    PlanSlot.ADD -> planner.addPoint(r.point, r.name)
                    // A plain search marks the result with the picked pin.
                    null -> picked = r.point
                }
                planSlot = null
                controller.moveTo(r.point, 15.0)
                sheet = MapSheet.NONE
            },
            onDismiss = { sheet = MapSheet.NONE; planSlot = null })
        // Choosing a place selects it on the map and closes the sheet; opening its details goes to
        // the place screen.
        MapSheet.PLACES -> ModalBottomSheet(onDismissRequest = { sheet = MapSheet.NONE }) {
            PlacesScreen(settings, onSelectPlace = { id -> selectedId = id; sheet = MapSheet.NONE }, onOpenDetail = onPlaceClick)
        }
        // Waypoints from the recorder use the current position and close the sheet before the name
        // prompt appears.
        MapSheet.RECORDER -> ModalBottomSheet(onDismissRequest = { sheet = MapSheet.NONE }) {
            RecorderPanel(
                recorder, settings,
                onAddWaypoint = { me?.let { naming = Naming.Waypoint(it) }; sheet = MapSheet.NONE },
                onAddPhoto = {
                    if (me != null) {
                        // The file is stored before the camera opens so the TakePicture callback
                        // can find it; the authority string has to match the app's FileProvider
                        // registration.
                        val f = places.newPhotoFile().also { photoFile = it }
                        takePhoto.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", f))
                    }
                },
                onShareLive = {
                    container.liveShare.start(LiveKind.TRACK, recorder.name)
                        ?.let { Links.share(context, it.shareText(container.account.account.value?.user?.shownName)) }
                },
                onAllTracks = { sheet = MapSheet.NONE; onLiveClick() },
                onOpenTrack = { id -> sheet = MapSheet.NONE; onPlaceClick(id) },
                onShareTrack = { id -> shareTrackId = id },
            )
        }
        // Draws nothing while the plan has no analysis; its messages go to the snackbar.
        MapSheet.ROUTE_MAPS -> plan.analysis?.let { a ->
            RouteMapsSheet(a, plan.draft.name ?: "Planned route", settings, { sheet = MapSheet.NONE }) { m ->
                scope.launch { snackbar.showSnackbar(m) }
            }
        }
        MapSheet.NONE -> Unit
    }
    // Opens over whatever else is showing until its own dismiss clears the id.
    shareTrackId?.let { id -> ShareTrackImageSheet(id, settings, onDismiss = { shareTrackId = null }) }

    // ---- Dialogs ----
    when (dialog) {
        // Each choice closes this dialog; the waypoint choices open a name prompt, and the route
        // and area choices start that tool with no points.
        MapDialog.ADD -> AlertDialog(
            onDismissRequest = { dialog = MapDialog.NONE },
            title = ComposableSingletonsMapScreen.addToMapTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Disabled without a fix, as me is null.
                    Button(onClick = { me?.let { naming = Naming.Waypoint(it) }; dialog = MapDialog.NONE }, enabled = me != null) {
                        Text("Waypoint at my location")
                    }
                    OutlinedButton(onClick = { centre?.let { naming = Naming.Waypoint(it) }; dialog = MapDialog.NONE }, enabled = centre != null,
                        content = ComposableSingletonsMapScreen.useMapCentreButton)
                    OutlinedButton(onClick = { tool = MapTool.ROUTE; toolPoints.clear(); dialog = MapDialog.NONE }) { Text(MapTool.ROUTE.label) }
                    OutlinedButton(onClick = { tool = MapTool.AREA; toolPoints.clear(); dialog = MapDialog.NONE }) { Text(MapTool.AREA.label) }
                }
            },
            confirmButton = { TextButton(onClick = { dialog = MapDialog.NONE }, content = ComposableSingletonsMapScreen.closeButton) },
        )
        // Navigate writes the target straight to the container's map bus instead of going through
        // PlacesViewModel.
        MapDialog.TARGET -> TargetFinderDialog(
            settings = settings,
            me = me,
            myElevationM = position?.altitudeMslMeters,
            centre = centre,
            elevationAt = { container.elevation.elevation(it) },
            onNavigate = { t -> container.mapBus.target.value = t; dialog = MapDialog.NONE },
            onSave = { name, p -> places.addWaypoint(name, p) },
            onShow = { p -> picked = p; controller.moveTo(p, 15.0); dialog = MapDialog.NONE },
            onDismiss = { dialog = MapDialog.NONE },
        )
        // Terrain, workspaces and GNSS dialogs each close through their own dismiss callback.
        MapDialog.TERRAIN -> TerrainDialog(vm, settings, camera, onDismiss = { dialog = MapDialog.NONE })
        // Workspaces move the camera only when the saved position is not null.
        MapDialog.WORKSPACES -> WorkspacesDialog(vm, camera,
            onApply = { p, z, b -> p?.let { controller.moveTo(it, z, b) } }, onDismiss = { dialog = MapDialog.NONE })
        MapDialog.GNSS -> GnssDialog(settings, onDismiss = { dialog = MapDialog.NONE })
        MapDialog.NONE -> Unit
    }

    // Long-press actions use the pressed point; the foot route starts from the user's position, or
    // from the map centre without a fix.
    longPress?.let { p ->
        val from = me ?: centre
        AlertDialog(
            onDismissRequest = { longPress = null },
            title = { Text(Coordinates.format(p, CoordFormat.of(settings.coordFormat))) },
            text = {
                Column {
                    // Navigates with the name "Dropped pin" and closes the menu.
                    TextButton(onClick = { places.navigateTo("Dropped pin", p); longPress = null }) { Text("Navigate here") }
                    // The menu closes before the route is planned in the screen's coroutine scope;
                    // without a start point the button is disabled.
                    TextButton(onClick = {
                        longPress = null
                        if (from != null) scope.launch { planFootRoute(vm, from, p, snackbar, container, units) }
                    }, enabled = from != null) { Text("Route here on foot") }
                    // Hands the point to the name prompt, which does the saving.
                    TextButton(onClick = { naming = Naming.Waypoint(p); longPress = null }) { Text("Save as waypoint") }
                }
            },
            confirmButton = { TextButton(onClick = { longPress = null }, content = ComposableSingletonsMapScreen.closeButton) },
        )
    }

    // Only areas tapped in the drop-zone editor reach this confirmation; Keep and dismissing both
    // leave the area in place.
    areaToDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { areaToDelete = null },
            title = { Text("Delete “${a.name}”?") },
            confirmButton = { TextButton(onClick = { vm.deleteArea(a); areaToDelete = null }, content = ComposableSingletonsMapScreen.deleteAreaConfirmButton) },
            dismissButton = { TextButton(onClick = { areaToDelete = null }, content = ComposableSingletonsMapScreen.deleteAreaKeepButton) },
        )
    }

    // Dismissing any prompt only clears naming, so the tool or draft it came from stays open for
    // more edits.
    naming?.let { n ->
        when (n) {
            is Naming.Waypoint -> NameDialog("New waypoint", "Waypoint", onDismiss = { naming = null }, onSave = { name ->
                places.addWaypoint(name, n.at); naming = null
            })
            is Naming.Shape -> NameDialog(if (n.type == PlaceType.AREA) "New area" else "New route", "", onDismiss = { naming = null }, onSave = { name ->
                places.addShape(n.type, name, n.points); naming = null; tool = MapTool.NONE; toolPoints.clear()
            })
            is Naming.DzArea -> NameDialog(n.kind.label, n.kind.label, onDismiss = { naming = null }, onSave = { name ->
                vm.saveArea(name, n.kind, n.points); naming = null; draft.clear(); editMode = EditMode.NONE
            })
            is Naming.NewDz -> NameDialog("New drop zone", "", onDismiss = { naming = null }, onSave = { name ->
                vm.createDz(name, n.at); naming = null
            }, confirm = "Create")
        }
    }

    // The picture is placed against the map centre, or the user's position when the camera is not
    // known; saving or dismissing clears pictureUri.
    pictureUri?.let { uri ->
        PictureCalibrationDialog(uri, settings, centre ?: me,
            onSave = { name, corners -> places.addOverlay(name, uri, corners); pictureUri = null },
            onDismiss = { pictureUri = null })
    }
}
