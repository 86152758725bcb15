/*
 * Shows the detail screen for one of two routes: the live plan held by the planner session, or a
 * saved route loaded and analysed by id. Every view branches on whether that id is null.
 * RouteDetailScreen gathers the analysis, draft and title, owns the dialog flags and hands them
 * down. The top bar, its menu and RouteDetailBody's cards only flip those flags or call the
 * session and container. Setting changes such as colouring, time model and pace are stored through
 * the container and come back as new settings, which re-run the saved analysis and rebuild the map
 * layers. The start time lives in the session for the live plan and in screen state for a saved
 * route, and it drives the daylight check used by the time card and before navigating.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled._3dRotation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.AppContainer
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.BuiltStyle
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanLayersJson
import com.peldafen.sora.core.places.MapFocus
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.plan.Climb
import com.peldafen.sora.core.plan.Daylight
import com.peldafen.sora.core.plan.DaylightCheck
import com.peldafen.sora.core.plan.EleSource
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.PlanKind
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.PlanState
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.RouteCorridor
import com.peldafen.sora.core.plan.RouteStats
import com.peldafen.sora.core.plan.SavedRoute
import com.peldafen.sora.core.plan.TimeModel
import com.peldafen.sora.core.plan.WayTags
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import com.peldafen.sora.ui.places.ExportDialog
import com.peldafen.sora.ui.places.ExportRequest
import com.peldafen.sora.ui.places.NameDialog
import com.peldafen.sora.ui.places.PlacesViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detail screen for a planned route: the active plan when [planId] is null, otherwise the saved
 * route with that id.
 */
@Composable
fun RouteDetailScreen(
    planId: Long?,
    settings: Settings,
    onBack: () -> Unit,
    onOpenMap: () -> Unit,
    /** Opens the 3D view for the saved route with this id. */
    onOpen3d: (Long) -> Unit,
) {
    val context = LocalContext.current
    val container = context.appContainer
    val planner = container.planner
    val state by planner.state.collectAsState()
    // The view model is built by a local factory so that it can take the app container. The
    // unchecked cast holds because this call only ever requests PlacesViewModel from the factory.
    val placesViewModel: PlacesViewModel =
        viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = PlacesViewModel(container) as T
            },
        )
    // This scope lives as long as the screen's composition. Coroutines launched on it from dialogs
    // and menu clicks outlive the click handler that started them, but they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val prefs = settings.units
    // Saved routes are re-analyzed whenever the plan settings change; a failed analysis leaves null.
    var analyzeFailed by remember(planId) { mutableStateOf(false) }
    // produceState restarts whenever planId or any of the three plan settings changes, and cancels
    // the run in progress. Its initial null makes the body show the progress placeholder until the
    // analysis returns.
    val saved by produceState<SavedRoute?>(null, planId, settings.planTimeModel, settings.planPace, settings.planProfile) {
        // A null planId skips loading, and any failure in analysis is flagged, so the saved
        // route stays null rather than crashing the screen.
        analyzeFailed = false
        value = planId?.let {
            // runCatching also catches the CancellationException thrown when a key changes
            // mid-run. The check on the next line keeps such a cancelled run from showing the
            // error text. getOrNull turns every failure into null.
            runCatching { planner.analyzeSaved(it) }
                .onFailure { e -> if (e !is CancellationException) analyzeFailed = true }
                .getOrNull()
        }
    }

    // These three picks decide which source every card reads: the live planner state when planId
    // is null, otherwise the loaded saved route, which stays null until its analysis finishes.
    // Example: with planId 7 and loading still running, analysis and draft are both null and the
    // title falls back to "Planned route".
    val analysis: RouteAnalysis? = if (planId == null) state.analysis else saved?.analysis
    val draft = if (planId == null) state.draft else saved?.draft
    val title = (if (planId == null) state.draft.name else saved?.name) ?: "Planned route"
    val message = state.message
    // Keyed per plan so opening another route never shows a stale value.
    val scrub = remember(planId) { androidx.compose.runtime.mutableStateOf<Long?>(null) }

    // Dialog and sheet visibility.
    var showSave by remember { androidx.compose.runtime.mutableStateOf(false) }
    var showDiscard by remember { androidx.compose.runtime.mutableStateOf(false) }
    var showAnywayAlert by remember { androidx.compose.runtime.mutableStateOf(false) }
    // A non-null value is the place that the Export menu item resolved. ExportDialog stays shown
    // for exactly that place until its dismiss callback sets this back to null.
    var exportPlacemark by remember { androidx.compose.runtime.mutableStateOf<com.peldafen.sora.core.places.PlacemarkEntity?>(null) }
    var showMaps by remember { androidx.compose.runtime.mutableStateOf(false) }

    // Show any message as a snackbar, then clear it.
    LaunchedEffect(message) {
        // Only the live plan takes messages from the planner; a saved route ignores them. The
        // message is consumed before the snackbar starts. If consuming changes the key, this
        // effect restarts and cancels its own coroutine. showSnackbar therefore runs on the screen
        // scope, where it keeps running.
        if (planId == null) {
            state.message?.let {
                planner.consumeMessage()
                scope.launch { snackbar.showSnackbar(it) }
            }
        }
    }
    // The start-time picker: the active plan keeps its own start time, a saved route uses the picked one.
    var showTimePicker by remember { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on planId, so each saved route opened here starts at "now", which is null. The live
    // plan ignores this value and reads the start time from its draft.
    var pickedStart by remember(planId) { androidx.compose.runtime.mutableStateOf<Long?>(null) }
    // anchor reaches RouteDetailBody as startTime, where it sets the daylight check, the Depart
    // metric and the date chip.
    val anchor = if (planId == null) state.draft.startTime else pickedStart

    // The top bar takes its arguments by position. The third lambda opens the 3D view only when
    // there is a saved id. The trailing lambdas set the save, start-anyway, export and maps flags
    // that this screen reads further down.
    Scaffold(
        topBar = {
            RouteDetailTopBar(title, onBack, {
                planId?.let { onOpen3d(it) }
            }, planId, analysis, showDiscard, { showDiscard = it }, state, saved, scope, planner, container, onOpenMap,
                { showSave = true }, { showAnywayAlert = true }, snackbar, { exportPlacemark = it }, { showMaps = true })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (analyzeFailed) {
            // This text replaces the whole body when the saved route's analysis threw. It
            // disappears once planId or a plan setting changes and the new run succeeds.
            Text(
                "This route couldn't be analysed.",
                modifier = Modifier.padding(padding).padding(24.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        } else RouteDetailBody(
            analysis = analysis, draft = draft, planId = planId, onOpenMap = onOpenMap,
            status = state, prefs = prefs, settings = settings, scrub = scrub, scope = scope,
            container = container, startTime = anchor, pickStart = { showTimePicker = true }, padding = padding,
            showTimePicker = showTimePicker, onTimePickerDismiss = { showTimePicker = false },
            onStartPicked = { pickedStart = it }, planner = planner, saved = saved, title = title,
            snackbar = snackbar, onOpen3d = onOpen3d, onSave = { showSave = true },
            onStartAnyway = { showAnywayAlert = true }, onOpenInMaps = { showMaps = true },
        )
    }

    // Name prompt for saving the route.
    if (showSave) {
        // The name is prefilled with the draft's own name, or else the screen title. The dialog
        // closes at once while savePlan runs on the screen scope with the typed name and the
        // title.
        NameDialog(
            title = "Save route",
            initial = state.draft.name ?: title,
            onDismiss = { showSave = false },
            onSave = { typed -> scope.launch { savePlan(planner, typed, title) }; showSave = false },
        )
    }
    // Export dialog for a single place.
    exportPlacemark?.let { pin ->
        ExportDialog(placesViewModel, ExportRequest(pin.name, listOf(pin)), { exportPlacemark = null })
    }
    // Confirmation before starting anyway.
    if (showAnywayAlert) {
        // The Navigate button and the Navigate along menu item both open this dialog when the
        // route would end after dark.
        AlertDialog(
            onDismissRequest = { showAnywayAlert = false },
            title = {
                Text(
                    "Start riding anyway?",
                    style = MaterialTheme.typography.headlineSmall,
                )
            },
            text = {
                Text(
                    "Sora advises waiting until morning on this route. You can still start in an emergency — ride at your own judgment.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showAnywayAlert = false
                    if (planId == null) {
                        // Only the active plan confirms through the planner; a saved route is
                        // handed to navigation directly.
                        scope.launch { planner.confirmStartRideAnyway() }
                    } else if (analysis != null && draft != null) {
                        // A saved route with a loaded analysis and draft goes straight to
                        // navigation. onNavigateAlong then opens the map through onOpenMap.
                        onNavigateAlong(planner, title, analysis, planId, draft, onOpenMap)
                    } else {
                        // Without an analysis or a draft there is no track to follow, so only the
                        // map is opened.
                        onOpenMap()
                    }
                }) { Text("Start riding") }
            },
            dismissButton = {
                TextButton(onClick = { showAnywayAlert = false }) {
                    Text("Not now")
                }
            },
        )
    }

    // Download the maps along the route for offline use.
    if (showMaps) {
        // The sheet is composed only while an analysis exists. Its dismiss callback clears the
        // flag, and each message it reports is shown as a snackbar on the screen scope.
        analysis?.let { a ->
            RouteMapsSheet(a, title, settings, { showMaps = false }) { message ->
                scope.launch { snackbar.showSnackbar(message) }
            }
        }
    }
}

/**
 * The detail screen's top bar: back, the 3D view of a saved route, and the menu of route actions
 * ([RouteDetailDropdownItems]). It also hosts the two confirmations the menu opens: replacing an
 * unsaved planner draft, and deleting a saved route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RouteDetailTopBar(
    title: String,
    onBack: () -> Unit,
    on3d: () -> Unit,
    id: Long?,
    analysis: RouteAnalysis?,
    showDiscard: Boolean,
    onShowDiscard: (Boolean) -> Unit,
    state: PlanState,
    saved: SavedRoute?,
    scope: CoroutineScope,
    session: PlanSession,
    container: AppContainer,
    onOpenMap: () -> Unit,
    onSave: () -> Unit,
    onStartAnyway: () -> Unit,
    snackbar: SnackbarHostState,
    onExport: (PlacemarkEntity?) -> Unit,
    onMaps: () -> Unit,
) {
    // Both flags are local to the bar: whether the overflow menu is open, and whether the delete
    // confirmation is shown. The discard dialog's flag comes from the screen through showDiscard
    // and onShowDiscard.
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // The menu and its actions read the newest plan and saved route through these states.
    val planState = rememberUpdatedState(state)
    // rememberUpdatedState keeps one State object whose value follows each recomposition. Click
    // handlers created earlier therefore still read the newest plan and saved route when they run.
    val savedRoute = rememberUpdatedState(saved)
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        actions = {
            Box {
                // Stays disabled until a saved route's analysis exists.
                IconButton(on3d, enabled = id != null && analysis != null) { Icon(Icons.Filled._3dRotation, "3D view") }
                // Opening the menu only sets its flag. DropdownMenu's dismiss request clears it
                // again, and so does every menu item.
                IconButton({ menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "Route actions") }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The items receive the State objects rather than their values, so Edit and
                    // Navigate along read the plan and the saved route at click time.
                    RouteDetailDropdownItems(
                        id, planState, scope, session, savedRoute, container, onOpenMap, analysis, title,
                        menuOpen, onShowDiscard, onSave, onStartAnyway, snackbar, onExport, onMaps, confirmDelete,
                    )
                }
            }
        },
    )
    // Opening a saved route in the planner replaces its draft; unsaved work is confirmed first.
    if (showDiscard) {
        // Confirming calls editInPlanner with the same arguments the Edit item would have used
        // without the warning.
        AlertDialog(
            onDismissRequest = { onShowDiscard(false) },
            title = { Text("Replace the planner's route?") },
            text = { Text("The route in the planner has unsaved changes. They are lost if this route opens there.") },
            confirmButton = {
                TextButton(onClick = {
                    onShowDiscard(false)
                    editInPlanner(id, scope, session, onOpenMap, snackbar, savedRoute, container)
                }) { Text("Replace") }
            },
            dismissButton = { TextButton(onClick = { onShowDiscard(false) }) { Text("Cancel") } },
        )
    }
    if (confirmDelete.value) {
        // A confirmed delete looks the place up by id and deletes it only if the lookup finds it.
        // onBack runs after the lookup either way, so the screen closes even when the place was
        // already gone.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete this route?") },
            text = { Text("It is removed from Places.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    id?.let {
                        scope.launch {
                            container.places.get(it)?.let { p -> container.places.delete(p) }
                            onBack()
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Loads the saved route into the planner session by id. When load returns true, it focuses the
 * shared map on the route's track and opens the map; when it returns false, a snackbar explains
 * instead. A null id does nothing. The track is read from the State at run time, so if the
 * analysis is not loaded yet, the map opens without a focus change.
 */
private fun editInPlanner(
    id: Long?,
    scope: CoroutineScope,
    session: PlanSession,
    onOpenMap: () -> Unit,
    snackbar: SnackbarHostState,
    saved: State<SavedRoute?>,
    container: AppContainer
) {
    id?.let { scope.launch {
        // The stride is maxOf(1, n / 200) because step rejects 0, which n / 200 gives for tracks
        // under 200 points. Example: 1,000 points give step 5 and 200 focus points; 150 points
        // give step 1 and keep them all.
        if (session.load(it)) { routeDetailSavedRoute(saved)?.analysis?.track?.let { t ->
            // Thin the track out before focusing the map on it.
            container.mapBus.focus.value = MapFocus(
                (0 until t.n step maxOf(1, t.n / 200)).map { i -> GeoPoint(t.lat[i], t.lon[i]) }
            ) }; onOpenMap() }
        else snackbar.showSnackbar("This route can't be opened in the planner") } }
}

/**
 * Which Edit item is shown depends on whether id is null. Every item closes the menu first.
 */
@Composable
private fun ColumnScope.RouteDetailDropdownItems(
    id: Long?,
    planState: State<PlanState>,
    scope: CoroutineScope,
    session: PlanSession,
    savedRoute: State<SavedRoute?>,
    container: AppContainer,
    onOpenPlanner: () -> Unit,
    analysis: RouteAnalysis?,
    routeTitle: String,
    menuOpen: MutableState<Boolean>,
    onUnsavedWarning: (Boolean) -> Unit,
    onSave: () -> Unit,
    onStartAnyway: () -> Unit,
    snackbarHostState: SnackbarHostState,
    onExport: (PlacemarkEntity?) -> Unit,
    onMaps: () -> Unit,
    deleteDialogOpen: MutableState<Boolean>,
) {
    // For the live plan, Edit is enabled only when the plan state reports complete. It shows the
    // session's plan again and returns to the map.
    if (id == null) {
        // The active plan is edited where it lives: back in the planner on the map.
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                menuOpen.value = false
                session.show()
                onOpenPlanner()
            },
            enabled = routeDetailPlanState(planState).complete,
        )
    } else {
        // For a saved route, Edit loads that route into the planner, which may replace a draft
        // already there.
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                menuOpen.value = false
                // Warn before replacing an unsaved planner draft that holds a real route.
                if (routeDetailPlanState(planState).dirty && routeDetailPlanState(planState).draft.anchors.size >= 2) {
                    // This sets the screen's showDiscard flag, so the top bar shows the Replace
                    // dialog; editInPlanner then runs only after the user confirms.
                    onUnsavedWarning(true)
                } else {
                    editInPlanner(
                        id,
                        scope,
                        session,
                        onOpenPlanner,
                        snackbarHostState,
                        savedRoute,
                        container,
                    )
                }
            },
        )
    }
    // Saving names the active plan; a saved route is already stored.
    if (id == null) {
        // Save is enabled once an analysis exists; the click opens the screen's name dialog.
        DropdownMenuItem(
            text = { Text("Save Route") },
            onClick = {
                menuOpen.value = false
                onSave()
            },
            enabled = analysis != null,
        )
    }
    // Export, Navigate along and Download maps all need an analysis and stay disabled until one
    // exists.
    DropdownMenuItem(
        text = { Text("Export") },
        onClick = {
            menuOpen.value = false
            scope.launch {
                // The placemark is resolved inside a coroutine. A throwaway state is handed to
                // exportPlacemarkEffect, and whatever that state holds afterwards goes to
                // onExport. A null value leaves the screen's export dialog closed.
                val exporting = mutableStateOf<PlacemarkEntity?>(null)
                exportPlacemarkEffect(id, session, routeTitle, container, exporting)
                onExport(exporting.value)
            }
        },
        enabled = analysis != null,
    )
    DropdownMenuItem(
        text = { Text("Navigate along") },
        onClick = {
            menuOpen.value = false
            analysis?.let { a ->
                val draft = if (id == null) routeDetailPlanState(planState).draft else routeDetailSavedRoute(savedRoute)?.draft
                // A plan that would end after dark asks first; the rest hand the track to the map.
                val start = if (id == null) routeDetailPlanState(planState).draft.startTime else null
                // For a saved route start is null here, so this check measures from the current
                // time rather than from a start picked on the screen. A route arriving after dark
                // opens the confirmation; any other route is navigated directly once its draft is
                // known.
                if (daylightOf(a, start).arrivesAfterDark) onStartAnyway()
                else if (draft != null) onNavigateAlong(session, routeTitle, a, id, draft, onOpenPlanner)
            }
        },
        enabled = analysis != null,
    )
    // Only opens the maps sheet; the download itself happens inside RouteMapsSheet.
    DropdownMenuItem(
        text = { Text("Download maps") },
        onClick = {
            menuOpen.value = false
            onMaps()
        },
        enabled = analysis != null,
    )
    // Delete exists only for saved routes. The click just opens the confirmation dialog that the
    // top bar holds.
    if (id != null) {
        DropdownMenuItem(
            text = { Text("Delete route") },
            onClick = {
                menuOpen.value = false
                deleteDialogOpen.value = true
            },
            enabled = true,
        )
    }
}

@Composable
private fun RouteDetailSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * Body of the route detail screen: a placeholder while there is no analysis yet, otherwise the
 * cards describing the planned route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RouteDetailBody(
    analysis: RouteAnalysis?,
    draft: PlanDraft?,
    planId: Long?,
    onOpenMap: () -> Unit,
    status: PlanState,
    prefs: UnitPrefs,
    settings: Settings,
    scrub: MutableState<Long?>,
    scope: CoroutineScope,
    container: AppContainer,
    startTime: Long?,
    pickStart: () -> Unit,
    padding: PaddingValues,
    showTimePicker: Boolean,
    onTimePickerDismiss: () -> Unit,
    onStartPicked: (Long?) -> Unit,
    planner: PlanSession,
    saved: SavedRoute?,
    title: String,
    snackbar: SnackbarHostState,
    onOpen3d: (Long) -> Unit,
    onSave: () -> Unit,
    onStartAnyway: () -> Unit,
    onOpenInMaps: () -> Unit,
) {
    // The cards need both analysis and draft, so if either is null a placeholder is shown and the
    // function returns early.
    if (analysis == null || draft == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only an idle live plan with nothing routed gets the hint and the map button. A busy
            // planner and a saved route still loading both show the progress bar.
            if (planId == null && !status.busy) {
                Text(
                    "Plan a route on the map first: choose a start and a destination.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(onClick = onOpenMap) { Text("Go to the map") }
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(if (planId != null) "Analysing the route…" else "Routing and analysing…")
            }
        }
        return
    }
    // The active plan keeps its start time in the session, a saved route on this screen.
    val setStart: (Long?) -> Unit = { t -> if (planId == null) planner.setStartTime(t) else onStartPicked(t) }
    // The check is remembered per analysis and start time. With startTime null it uses the clock
    // at the moment it is first computed and keeps that result until either key changes.
    val check = remember(analysis, startTime) { daylightOf(analysis, startTime) }
    // The chips and the elevation chart share this flag, which is remembered here so both read the
    // same value.
    val byTime = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HeadlineCard(analysis, draft, prefs)
        // Each analysis warning gets its own error-coloured card above the map.
        analysis.warnings.forEach { warning ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                warningText(warning)
            }
        }
        // The mini map draws the cursor from the shared scrub state, converted from Long to Int.
        RouteMiniMap(
            planId = planId,
            liveLayers = status.layers,
            analysis = analysis,
            draft = draft,
            settings = settings,
            cursor = scrub.value?.toInt(),
        )
        // A chip choice is stored through the container. The new settings value then recolours the
        // map on a later composition, because the mini map derives its colouring from settings.
        ColorByChips(settings) { colorBy -> onColorByChange(scope, container, colorBy) }
        // Route actions in a horizontally scrollable row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Labels stay on one line so buttons widen and the row scrolls instead of wrapping
            // text. A route that would end after dark asks before it is followed.
            FilledTonalButton(onClick = {
                if (check.arrivesAfterDark) onStartAnyway()
                else onNavigateAlong(planner, title, analysis, planId, draft, onOpenMap)
            }) {
                Text("Navigate", maxLines = 1, softWrap = false)
            }
            if (planId == null) {
                // Save is enabled once the plan reports complete. Its label reads "Save changes"
                // when the draft came from a saved place.
                OutlinedButton(onClick = onSave, enabled = status.complete) { saveButtonLabel(draft) }
            } else {
                OutlinedButton(onClick = { onOpen3d(planId) }) { Text("3D view", maxLines = 1, softWrap = false) }
            }
            OutlinedButton(onClick = onOpenInMaps) { Text("Download maps", maxLines = 1, softWrap = false) }
        }
        SectionCard(
            "Elevation profile",
            actions = {
                if (scrub.value != null) {
                    // Clearing the cursor removes the map marker and the chart highlight together,
                    // and hides this button again.
                    TextButton(onClick = { scrub.value = null }) { Text("Clear") }
                }
            },
        ) {
            filterChipsRow(byTime)
            // The chart works with Int indices and scrub stores Long, so the value is converted in
            // both directions.
            gradeSection(analysis, scrub.value?.toInt(), { scrub.value = it?.toLong() }, prefs, byTime)
        }
        StatsCard(analysis, prefs)
        TimeCard(
            check, draft, settings, startTime,
            onDepart = setStart,
            onPick = pickStart,
            onModel = { model -> onTimeModelChange(scope, container, model) },
            onPace = { speed -> onSpeedChange(scope, container, speed) },
        )
        // The gradient histogram is shown only when the analysis has elevation data.
        if (analysis.hasElevation) SectionCard("Gradient") { gradeHistogramSection(analysis, prefs) }
        SectionCard("Way types") { breakdownSection(analysis, prefs) }
        SectionCard("Surface") { surfaceSection(analysis, prefs) }
        // The SAC card appears only when at least one class other than "none" occurs along the
        // route.
        if (analysis.sac.any { it.cls.key != "none" }) {
            SectionCard("Hiking difficulty (SAC scale)") { BreakdownBar(analysis.sac, prefs) }
        }
        if (analysis.climbs.isNotEmpty()) {
            // Tapping a climb moves the cursor to the climb's start index, which the chart and the
            // map then highlight.
            ClimbsCard(analysis, prefs) { index -> scrub.value = analysis.climbs[index].start.toLong() }
        }
        // The legs card shows when there are several legs, or a single leg that carries a note.
        if (analysis.legs.size > 1 || analysis.legs.any { it.note != null }) {
            LegsCard(analysis, draft, prefs) { index -> scrub.value = index.toLong() }
        }
        SourcesCard(analysis, draft, planner, settings)
    }

    // The start-time dialog; the picker's own flag closes it through onTimePickerDismiss.
    if (showTimePicker) {
        // These states are created inside the if block, so they leave composition when the dialog
        // closes. Each opening starts with a fresh picker, "Time" selected and picking true.
        val timeState = rememberTimePickerState(is24Hour = true)
        val tomorrow = remember { mutableStateOf(false) }
        val picking = remember { mutableStateOf(true) }
        // Set and Cancel only clear picking. This effect turns that change into
        // onTimePickerDismiss, which clears the screen's showTimePicker. Set has already committed
        // the time through setStart by then.
        LaunchedEffect(picking.value) { if (!picking.value) onTimePickerDismiss() }
        AlertDialog(
            onDismissRequest = onTimePickerDismiss,
            confirmButton = { timeConfirmButton(timeState, setStart, tomorrow, picking) },
            dismissButton = { timeDismissButton(picking) },
            text = { timePickerContent(timeState, tomorrow) },
        )
    }
}

/** The daylight check for [analysis] leaving at [startTime], or now when none is set. */
private fun daylightOf(analysis: RouteAnalysis, startTime: Long?): DaylightCheck {
    // The first and last track points serve as start and end positions, and stats.timeS as the
    // duration. PlanSession's companion supplies the time-zone offset function by reference.
    // Indices 0 and n - 1 are read, so the track must hold at least one point.
    val t = analysis.track
    return Daylight.check(
        startTime ?: System.currentTimeMillis(), analysis.stats.timeS,
        GeoPoint(t.lat[0], t.lon[0]), GeoPoint(t.lat[t.n - 1], t.lon[t.n - 1]),
        PlanSession.Companion::tzOffsetSeconds,
    )
}

@Composable
private fun warningText(text: String) {
    // Prefixes each warning with a warning sign inside its card.
    Text(
        text = "⚠ $text",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(12.dp),
    )
}

// Stores the chosen colouring of the route line.
private fun onColorByChange(scope: CoroutineScope, container: AppContainer, colorBy: PlanColorBy) {
    scope.launch { updateColorBy(container, colorBy) }
}

@Composable
private fun filterChipsRow(state: MutableState<Boolean>) {
    // The two chips are mutually exclusive: exactly one is selected for any value of the flag,
    // which puts the profile over distance or over time.
    val byTime = state.value
    Row {
        FilterChip(
            selected = !byTime,
            onClick = { state.value = false },
            label = { Text("Distance") },
        )
        Spacer(Modifier.width(4.dp))
        FilterChip(
            selected = byTime,
            onClick = { state.value = true },
            label = { Text("Time") },
        )
    }
}

@Composable
private fun gradeSection(
    analysis: RouteAnalysis,
    cursor: Int?,
    onCursor: (Int?) -> Unit,
    prefs: UnitPrefs,
    byTime: MutableState<Boolean>,
) {
    // The chart reads and writes the same cursor, so a tap updates the highlighted point on the
    // next recomposition.
    GradeProfileChart(
        analysis = analysis,
        cursor = cursor,
        onCursor = onCursor,
        units = prefs,
        byTime = byTime.value,
        height = 190.dp,
    )
    Spacer(Modifier.height(6.dp))
    Legend()
}

// A new route takes the start time in the session; a saved route keeps it in local state.
private fun onStartTimeChange(
    savedId: Long?,
    session: PlanSession,
    startTime: MutableState<Long?>,
    time: Long?,
) {
    if (savedId == null) {
        session.setStartTime(time)
    } else {
        startTime.value = time
    }
}

/**
 * The time model is stored through the container. The saved route's produceState is keyed on
 * planTimeModel, so a change re-runs its analysis.
 */
private fun onTimeModelChange(scope: CoroutineScope, container: AppContainer, model: TimeModel) {
    scope.launch { updateTimeModel(container, model) }
}

/**
 * updateDoubleSetting receives only the pace factor, for example 1.25 for Relaxed. The saved
 * route's analysis is keyed on planPace and runs again after the change.
 */
private fun onSpeedChange(scope: CoroutineScope, container: AppContainer, speed: Double) {
    scope.launch { updateDoubleSetting(container, speed) }
}

@Composable
private fun gradeHistogramSection(analysis: RouteAnalysis, prefs: UnitPrefs) =
    GradeHistogram(analysis.grades, prefs)

@Composable
private fun breakdownSection(analysis: RouteAnalysis, prefs: UnitPrefs) =
    BreakdownBar(analysis.wayTypes, prefs)

@Composable
private fun surfaceSection(analysis: RouteAnalysis, prefs: UnitPrefs) {
    BreakdownBar(analysis.surfaces, prefs)
    // The note shows when no surface class other than "unknown" exists. That includes an empty
    // list, because none returns true on an empty collection.
    if (analysis.surfaces.none { it.cls.key != "unknown" }) {
        Text(
            "Surface data comes with BRouter routes; this route has none.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}


// ── Plan section (detail ↔ planner round trip) ─

private fun openPlacemark(onOpen: (Long?) -> Unit, id: Long?) {
    onOpen(id)
}

/**
 * A saved route passes its own id. The live plan passes the draft's source place id, which is null
 * for a draft that was never saved.
 */
private fun onNavigateAlong(
    session: PlanSession,
    name: String,
    analysis: RouteAnalysis,
    savedId: Long?,
    draft: PlanDraft,
    onBack: () -> Unit,
) {
    // The session receives the name, the analysis and the id in one call, and the caller's
    // callback then opens the map.
    session.navigateAlong(name, analysis, savedId ?: draft.sourcePlacemarkId)
    onBack()
}

private fun requestSave(showSaveDialog: MutableState<Boolean>) {
    showSaveDialog.value = true
}

@Composable
private fun saveButtonLabel(draft: PlanDraft) {
    // A draft that came from a saved place is labelled as changing that place rather than as a new
    // save.
    Text(if (draft.sourcePlacemarkId != null) "Save changes" else "Save")
}

// Unsaved planner work with at least two anchors is confirmed before it gets replaced.
private fun onEditInPlanner(
    planState: State<PlanState>,
    showReplaceDialog: MutableState<Boolean>,
    savedId: Long?,
    scope: CoroutineScope,
    session: PlanSession,
    onBack: () -> Unit,
    snackbar: SnackbarHostState,
    savedRoute: State<SavedRoute?>,
    container: AppContainer,
) {
    if (planState.value.dirty && planState.value.draft.anchors.size >= 2) {
        showReplaceDialog.value = true
    } else {
        editInPlanner(savedId, scope, session, onBack, snackbar, savedRoute, container)
    }
}

private fun requestDelete(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = true
}


/** The route's headline figures on a tinted card; [HeadlineCardContent] lays them out. */
@Composable
private fun HeadlineCard(analysis: RouteAnalysis, draft: PlanDraft, prefs: UnitPrefs) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        ),
        shape = RoundedCornerShape(20.dp),
    ) {
        HeadlineCardContent(draft, analysis, prefs)
    }
}

/** Map of the route, with the cursor's marker. */
@Composable
private fun RouteMiniMap(planId: Long?, liveLayers: PlanLayersJson,
                         analysis: RouteAnalysis, draft: PlanDraft?,
                         settings: Settings, cursor: Int?) {
    // The controller is remembered so that fits and camera state survive recomposition.
    val controller = remember { ParaMapController() }
    val style by rememberMapStyle(settings)
    val colorBy = PlanColorBy.of(settings.planColorBy)

    // Without a saved plan the live layers are used; a saved plan starts from empty layers that
    // are built in the background.
    val layerInput = if (planId == null) liveLayers else PlanLayersJson.EMPTY
    // produceState starts from layerInput, so the live plan shows its layers in the first frame
    // and a saved plan starts empty. Keys include colorBy, so a new colouring rebuilds a saved
    // plan's layers on Dispatchers.Default, away from the main thread. A null draft yields empty
    // layers.
    val layers by produceState(layerInput, planId, liveLayers, analysis, colorBy) {
        value = if (planId == null) {
            liveLayers
        } else {
            withContext(Dispatchers.Default) { draft?.let { buildPlanLayers(it, analysis, colorBy) } ?: PlanLayersJson.EMPTY }
        }
    }

    val track = analysis.track
    // Recentred once the style is ready.
    LaunchedEffect(style?.uri, track) {
        // The fit waits for a loaded style and needs at least two points. It is keyed on the style
        // uri and the track, so a style swap or a new track fits the camera again.
        if (style != null && track.n >= 2) {
            // At most about 300 points plus the finish are fitted. Example: 1,001 points give
            // stride 3 and indices 0 to 999, and index 1,000 is appended, so the fit covers the
            // finish even when the stride skips it.
            val stride = maxOf(1, track.n / 300)
            val indices = 0 until track.n step stride
            val pts = indices.map { GeoPoint(track.lat[it], track.lon[it]) } +
                GeoPoint(track.lat[track.n - 1], track.lon[track.n - 1])
            controller.fit(pts, paddingPx = 60)
        }
    }

    // The cursor's marker.
    val cursorJson = remember(cursor, track) {
        // A null cursor or an index outside the track gives empty GeoJSON, so a cursor left over
        // from a longer track draws nothing instead of reading past the arrays.
        if (cursor == null || cursor !in 0 until track.n) GeoJson.EMPTY
        else GeoJson.collection(listOf(GeoJson.point(
            GeoPoint(track.lat[cursor], track.lon[cursor]),
            mapOf("color" to "#00E5FF", "radius" to 9, "stroke" to "#003040", "strokeWidth" to 3))))
    }

    // initialCenter is the track's first point, which shows before the fit effect moves the
    // camera.
    ParaMap(
        styleUri = style?.uri,
        controller = controller,
        groups = mapOf(
            MapStyleBuilder.Group.PLAN_DASHED to layers.dashed,
            MapStyleBuilder.Group.PLAN to layers.solid,
            // The current cursor (empty GeoJSON when there is none).
            MapStyleBuilder.Group.MARKERS to cursorJson,
        ),
        modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp)),
        initialCenter = GeoPoint(track.lat[0], track.lon[0]),
        initialZoom = 12.0,
    )
}

@Composable
private fun ColorByChips(settings: Settings, onPick: (PlanColorBy) -> Unit) {
    // The stored setting is parsed into a PlanColorBy, and each entry gets one chip; the chip
    // equal to that value is the selected one.
    val by = PlanColorBy.of(settings.planColorBy)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Colour by", style = MaterialTheme.typography.labelLarge)
        PlanColorBy.entries.forEach {
            FilterChip(
                selected = it == by,
                onClick = { onPick(it) },
                label = { Text(it.label) },
            )
        }
    }
}

// Colour key for the steepness classes.
@Composable
private fun Legend() {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws one colour swatch and label for every steepness class, in the order
        // WayTags.STEEPNESS lists them.
        WayTags.STEEPNESS.forEach { tc ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.width(14.dp).height(8.dp).clip(RoundedCornerShape(2.dp))
                        .background(PlanFormat.color(tc.color)),
                )
                Spacer(Modifier.width(4.dp))
                Text(tc.label, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun StatsCard(analysis: RouteAnalysis, prefs: UnitPrefs) {
    val stats = analysis.stats
    SectionCard("Statistics") {
        statsCardContent(stats, prefs, analysis)
    }
}

@Composable
fun statsCardContent(stats: RouteStats, prefs: UnitPrefs, analysis: RouteAnalysis) {
    // Rows are added only when their value exists. The elevation figures are nullable and skipped
    // when absent; 3D length and the uphill, downhill and flat distances need elevation data.
    val rows = buildList {
        add("Length" to Units.distance(stats.lengthM, prefs))
        if (analysis.hasElevation) add("3D length" to Units.distance(stats.length3dM, prefs))
        stats.startEle?.let { add("Start" to Units.altitudeFromMeters(it, prefs)) }
        stats.endEle?.let { add("Finish" to Units.altitudeFromMeters(it, prefs)) }
        stats.maxEle?.let { add("Highest" to Units.altitudeFromMeters(it, prefs)) }
        stats.minEle?.let { add("Lowest" to Units.altitudeFromMeters(it, prefs)) }
        stats.gainM?.let { add("Total climb" to "+${Units.altitudeFromMeters(it, prefs)}") }
        stats.lossM?.let { add("Total descent" to "−${Units.altitudeFromMeters(it, prefs)}") }
        stats.avgUpPct?.let { add("Average uphill" to PlanFormat.grade(it)) }
        stats.avgDownPct?.let { add("Average downhill" to PlanFormat.grade(it)) }
        stats.maxUpPct?.let { add("Steepest climb (100 m)" to PlanFormat.grade(it)) }
        stats.maxDownPct?.let { add("Steepest descent (100 m)" to PlanFormat.grade(it)) }
        if (analysis.hasElevation) {
            add("Uphill" to Units.distance(stats.upM, prefs))
            add("Downhill" to Units.distance(stats.downM, prefs))
            add("Flat" to Units.distance(stats.flatM, prefs))
        }
        // Off-path distance is listed only above 1 m.
        if (stats.offPathM > 1.0) add("Off path" to Units.distance(stats.offPathM, prefs))
        // Average speed is length over estimated time. A zero time passes null instead of
        // dividing. Example: 12,000 m over 3,600 s gives about 3.33 m/s before unit conversion.
        add("Average speed" to
            Units.speedFromMps(if (stats.timeS > 0.0) stats.lengthM / stats.timeS else null, prefs))
        add("Climbs" to analysis.climbs.size.toString())
    }
    // Two metrics share each row with equal weights. An odd count leaves one metric in the last
    // row, and the spacer keeps it at half width.
    rows.chunked(2).forEach { pair ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { (label, value) -> Metric(label, value, modifier = Modifier.weight(1f)) }
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

// Time card of the route detail screen: departure and arrival metrics,
// daylight warnings, and the departure, walking-time and pace chips.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.TimeCard(
    check: DaylightCheck,
    draft: PlanDraft,
    settings: Settings,
    departLocal: Long?,
    onDepart: (Long?) -> Unit,
    onPick: () -> Unit,
    onModel: (TimeModel) -> Unit,
    onPace: (Double) -> Unit,
) = SectionCard("Departure & time") {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The Depart sub-line reads "now" without a start time; otherwise it is the part of
        // dayClock's text before its first comma.
        Metric(
            "Depart",
            PlanFormat.clock(check.start),
            Modifier.weight(1f),
            sub = if (departLocal == null) "now"
            else PlanFormat.dayClock(check.start).substringBefore(','),
        )
        // The arrival time turns error-coloured when the route would end after dark.
        Metric(
            "Arrive",
            PlanFormat.clock(check.arrival),
            Modifier.weight(1f),
            color = if (check.arrivesAfterDark) MaterialTheme.colorScheme.error else null,
        )
        // Sunset and dusk may be absent, which shows a dash and no sub-line.
        Metric(
            "Sunset",
            check.sunset?.let { PlanFormat.clock(it) } ?: "—",
            Modifier.weight(1f),
            sub = check.dusk?.let { "dark ${PlanFormat.clock(it)}" },
        )
    }
    // Only one message is shown. After dark takes precedence over after sunset, which in turn
    // takes precedence over a start before dawn.
    if (check.arrivesAfterDark) {
        Text(
            "⚠ You'd arrive after dark — start earlier or shorten the route.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else if (check.arrivesAfterSunset) {
        Text(
            "Arrival after sunset, before dark. Carry a headlamp.",
            style = MaterialTheme.typography.bodyMedium,
        )
    } else if (check.startsBeforeDawn) {
        Text("You'd start before first light.", style = MaterialTheme.typography.bodyMedium)
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // "Now" clears the start time through onDepart(null). The other chip opens the picker and
        // shows the chosen date once there is one.
        FilterChip(
            selected = departLocal == null,
            onClick = { onDepart(null) },
            label = { Text("Now") },
        )
        FilterChip(
            selected = departLocal != null,
            onClick = onPick,
            label = {
                val dateFmt = remember {
                    // The formatter is remembered so it is not rebuilt on every recomposition, and
                    // it uses the device's default locale.
                    SimpleDateFormat("EEE d MMM", Locale.getDefault())
                }
                Text(departLocal?.let { dateFmt.format(Date(it)) } ?: "Pick date")
            },
        )
    }

    // The walking-time model applies only to foot routes. Its chips select the stored model, and
    // the help text below describes it.
    if (draft.profile.kind == com.peldafen.sora.core.plan.PlanKind.FOOT) {
        androidx.compose.material3.Text(
            "Walking time",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        val model = TimeModel.of(settings.planTimeModel)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TimeModel.entries.forEach { m ->
                FilterChip(
                    selected = m == model,
                    onClick = { onModel(m) },
                    label = { Text(m.label) },
                )
            }
        }
        androidx.compose.material3.Text(
            model.help,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Pace chips appear for every profile kind except car. The stored pace is a Double, so it is
    // compared within 0.01. Example: 1.2500001 still selects Relaxed.
    if (draft.profile.kind != com.peldafen.sora.core.plan.PlanKind.CAR) {
        androidx.compose.material3.Text(
            "Your pace",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf(0.8 to "Fast", 1.0 to "Normal", 1.25 to "Relaxed", 1.5 to "Slow")
                .forEach { (value, label) ->
                    FilterChip(
                        selected = kotlin.math.abs(settings.planPace - value) < 0.01,
                        onClick = { onPace(value) },
                        label = { Text("$label · ×$value") },
                    )
                }
        }
    }
    androidx.compose.material3.Text(
        "Times are estimates without breaks. Check conditions, daylight and your group before you go.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Climb guide: what you grind, documented. Tap jumps the profile to it. */
@Composable
private fun ClimbsCard(analysis: RouteAnalysis, prefs: UnitPrefs, onShow: (Int) -> Unit) {
    SectionCard(title = "Climbs") {
        // The card handles an empty climb list itself with a short notice.
        if (analysis.climbs.isEmpty()) {
            Text("No significant climbs detected.", style = MaterialTheme.typography.bodyMedium)
        } else {
            // Example: one climb reads "1 climb detected.", three read "3 climbs detected."
            Text(
                "${analysis.climbs.size} climb${if (analysis.climbs.size == 1) "" else "s"} detected.",
                style = MaterialTheme.typography.bodyMedium,
            )
            analysis.climbs.forEachIndexed { idx, climb ->
                // One stable onClick per climb, not a fresh allocation on every recomposition.
                val onClick = remember(onShow, idx) { { onShow(idx) } }
                ClimbRow(idx, climb, analysis, prefs, onZoom = onClick)
                // Dividers go between climbs, never after the last one.
                if (idx < analysis.climbs.size - 1) HorizontalDivider()
            }
        }
    }
}

private fun clearStartTime(onStartTimeSet: (Long?) -> Unit) {
    onStartTimeSet(null)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartTimeRow(
    startTimeMillis: Long?,
    onSelectModel: (TimeModel) -> Unit,
    onStartTimeSet: (Long?) -> Unit,
    selectedTimeModel: TimeModel,
    speedPresets: List<Pair<String, Double>>,
    selectedSpeedFactor: Double,
    onSpeedFactor: (Double) -> Unit,
    timeState: TimePickerState,
) {
    // This row keeps its own dialog flag and Tomorrow choice. Set commits through onStartTimeSet,
    // Clear passes null, and Cancel only closes the dialog.
    val picking = remember { mutableStateOf(false) }
    // Whether the picked clock time is meant for tomorrow instead of today.
    val tomorrow = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { clearStartTime(onStartTimeSet) }) { Text("Clear") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { picking.value = true }) {
                Text(startTimeMillis?.let { PlanFormat.dayClock(it) } ?: "Pick a start time")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TimeModel.entries.forEach { m ->
                FilterChip(
                    selected = m == selectedTimeModel,
                    onClick = { onSelectModel(m) },
                    label = { Text(m.label) },
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset chip is selected only when its factor equals the selected factor exactly.
            speedPresets.forEach { (label, factor) ->
                FilterChip(
                    selected = factor == selectedSpeedFactor,
                    onClick = { onSpeedFactor(factor) },
                    label = { Text("$label \u00d7%.2g".format(factor)) },
                )
            }
        }
    }

    if (picking.value) {
        AlertDialog(
            onDismissRequest = { picking.value = false },
            confirmButton = { timeConfirmButton(timeState, onStartTimeSet, tomorrow, picking) },
            dismissButton = { timeDismissButton(picking) },
            text = { timePickerContent(timeState, tomorrow) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timePickerContent(
    timeState: TimePickerState,
    tomorrow: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The two chips only set tomorrow: "Time" means today's date, and "Tomorrow" moves the
            // picked clock time to the next day.
            FilterChip(
                selected = !tomorrow.value,
                onClick = { tomorrow.value = false },
                label = { Text("Time") },
            )
            FilterChip(
                selected = tomorrow.value,
                onClick = { tomorrow.value = true },
                label = { Text("Tomorrow") },
            )
        }
        Spacer(Modifier.height(8.dp))
        TimePicker(state = timeState)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timeConfirmButton(
    timeState: TimePickerState,
    onCommit: (Long) -> Unit,
    tomorrow: MutableState<Boolean>,
    picking: MutableState<Boolean>,
) {
    TextButton(onClick = {
        // Start from now; "Tomorrow" shifts the day DST-aware before the
        // picker's clock time is applied.
        val cal = Calendar.getInstance().apply {
            // Example: at 21:30, picking 06:00 without Tomorrow gives 06:00 today, which is
            // already past; with Tomorrow it gives 06:00 the next day. Seconds and milliseconds
            // are zeroed, so the result always falls on a whole minute.
            if (tomorrow.value) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
            set(Calendar.HOUR_OF_DAY, timeState.hour)
            set(Calendar.MINUTE, timeState.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        onCommit(cal.timeInMillis)
        picking.value = false
    }) { Text("Set") }
}

@Composable
private fun timeDismissButton(picking: MutableState<Boolean>) {
    TextButton(onClick = { picking.value = false }) { Text("Cancel") }
}


/**
 * One climb of [ClimbsCard]: gain and length, its grades, where it starts, its top and how long it
 * takes; a tap shows it.
 */
@Composable
private fun ClimbRow(index: Int, climb: Climb, analysis: RouteAnalysis, prefs: UnitPrefs, onZoom: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onZoom).padding(vertical = 2.dp)) {
        // The index is zero-based, so the label adds one: the first climb reads "Climb 1".
        Text(
            "Climb ${index + 1}: +${Units.altitudeFromMeters(climb.gainM, prefs)} over ${Units.distance(climb.lengthM, prefs)}",
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
        )
        // The duration is the difference of analysis.time at the climb's end and start indices, so
        // both must be valid track indices.
        Text(
            "Average ${PlanFormat.grade(climb.avgPct)}, steepest ${PlanFormat.grade(climb.maxPct)} · starts at ${Units.distance(climb.startM, prefs)} · top ${Units.altitudeFromMeters(climb.topEle, prefs)} · ≈ ${PlanFormat.duration(analysis.time[climb.end] - analysis.time[climb.start])}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Per-leg breakdown — the "why does this take what it takes" transparency. */
@Composable
private fun LegsCard(analysis: RouteAnalysis, draft: PlanDraft, prefs: UnitPrefs, onShow: (Int) -> Unit) {
  SectionCard("Legs") {
    analysis.legs.forEachIndexed { i, leg ->
      if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
      // A tap moves the cursor to anchorAt[i], the track index stored for leg i's anchor. The
      // lambda is remembered per callback, analysis and index.
      val onClick = remember(onShow, analysis, i) { { onShow(analysis.track.anchorAt[i]) } }
      Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp)) {
        // Leg i runs from anchor i to anchor i + 1, and both ends are named by legName.
        Text(
          "${legName(draft, i)} → ${legName(draft, i + 1)}",
          fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
        )
        Text(
          listOf(
            Units.distance(leg.distM, prefs),
            "+${Units.altitudeFromMeters(leg.gainM, prefs)}",
            "−${Units.altitudeFromMeters(leg.lossM, prefs)}",
            PlanFormat.duration(leg.timeS),
            leg.engine.label,
          ).joinToString(" · "),
          style = MaterialTheme.typography.bodySmall,
        )
        // A leg's note is shown in the error colour below its figures.
        leg.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
      }
    }
  }
}

/**
 * Example with three unnamed anchors: 0 gives "Start", 1 gives "Point 1", 2 gives "Finish". An
 * index past the anchors, such as 3 with lastIndex 2, gives "Point 3".
 */
private fun legName(draft: PlanDraft, i: Int): String =
  draft.anchors.getOrNull(i)?.name
    ?: when (i) {
      0 -> "Start"
      draft.anchors.lastIndex -> "Finish"
      else -> "Point $i"
    }

@Composable private fun SourcesCard(analysis: RouteAnalysis, draft: PlanDraft, session: PlanSession, settings: Settings) {
    // Converting to a set lists each engine once, even when many legs use it.
    val engines = analysis.track.legEngines.toSet()
    SectionCard("Data and sources") {
        Text("Routing: " + engines.joinToString { it.label }, style = MaterialTheme.typography.bodyMedium)
        // The estimation note appears only when the gap in elevation data exceeds 1 m.
        Text("Elevation: " + analysis.eleSource.label +
            (if (analysis.eleGapM > 1.0) " (estimated over " + Units.distance(analysis.eleGapM, settings.units) + ")" else ""),
            style = MaterialTheme.typography.bodyMedium)
        // One credit line per routing engine present, plus the terrain credit whenever elevation
        // came from any source.
        val routingCredit = buildList {
            if (Engine.BROUTER_APP in engines) add("Routes: BRouter app (offline), © OpenStreetMap contributors")
            if (Engine.BROUTER_WEB in engines) add("Routes: BRouter (brouter.de), © OpenStreetMap contributors")
            if (Engine.OSRM in engines) add("Routes © OpenStreetMap contributors, OSRM (FOSSGIS)")
            if (analysis.eleSource != EleSource.NONE) add("Terrain: AWS Terrain Tiles (SRTM and others)")
        }
        for (c in routingCredit) Text(c, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val ext = remember(analysis) {
            // Sample the track down to roughly 400 points before looking up the areas it crosses.
            val t = analysis.track; val out = ArrayList<GeoPoint>()
            // Example: 2,000 points give step 5 and 400 samples; tracks under 800 points give step
            // 1 or 2. The result is remembered per analysis.
            val step = max(1, t.n / 400)
            var i = 0
            while (i < t.n) { out.add(GeoPoint(t.lat[i], t.lon[i])); i += step }
            RouteCorridor.rd5Names(out)
        }
        // Checked once when the card enters composition and not again while it stays shown.
        val app = remember { session.brouterApp.installed() }
        Spacer(Modifier.height(4.dp))
        Text(
            if (app) "Offline routing here needs these areas in the BRouter app: ${ext.joinToString()}."
            else "For routing without signal, install the free BRouter app and download ${ext.joinToString()}.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The note appears only while online routing is switched off in settings.
        if (!settings.planOnlineRouting)
            Text("Online routing is off (Settings → Route planner).", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Reads .value when called, so click handlers that call it get the value at the moment of the
 * click, not at composition.
 */
private fun routeDetailPlanState(state: State<PlanState>): PlanState = state.value
private fun routeDetailSavedRoute(state: State<SavedRoute?>): SavedRoute? = state.value
private fun setRouteDetailIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun setRouteDetailPlacemark(state: MutableState<PlacemarkEntity?>, value: PlacemarkEntity?) { state.value = value }
private fun setRouteDetailLong(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun routeMiniMapStyle(state: State<BuiltStyle?>): BuiltStyle? = state.value
private fun routeMiniMapLayers(state: State<PlanLayersJson>): PlanLayersJson = state.value
