package com.peldafen.sora.ui.plan

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.getAppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.SavedRoute
import com.peldafen.sora.ui.places.ExportDialog
import com.peldafen.sora.ui.places.ExportRequest
import com.peldafen.sora.ui.places.NameDialog
import com.peldafen.sora.ui.places.PlacesViewModel
import kotlinx.coroutines.launch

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
    val container = context.getAppContainer()
    val planner = container.planner
    val state by planner.state.collectAsState()
    val placesViewModel: PlacesViewModel =
        viewModel(
            factory = object : ViewModelProvider.Factory {
                // The factory only ever builds PlacesViewModel, which is the only type requested
                // here.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = PlacesViewModel(container) as T
            },
        )
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val prefs = settings.units
    // Saved routes are re-analyzed whenever the plan settings change; a failed analysis leaves null.
    val saved by produceState<SavedRoute?>(null, planId, settings.planTimeModel, settings.planPace, settings.planProfile) {
        // A null planId skips loading, and any failure in analysis is swallowed, so the saved
        // route stays null rather than crashing the screen.
        value = planId?.let { runCatching { planner.analyzeSaved(it) }.getOrNull() }
    }

    // Null while a saved route is still loading or after its analysis failed; the rest of the
    // screen has to handle that.
    val analysis: RouteAnalysis? = if (planId == null) state.analysis else saved?.analysis
    val draft = if (planId == null) state.draft else saved?.draft
    // Falls back to "Planned route" when the draft has no name or the saved route isn't loaded
    // yet.
    val title = (if (planId == null) state.draft.name else saved?.name) ?: "Planned route"
    val message = state.message
    // Keyed per plan so opening another route never shows a stale value.
    val scrub = remember(planId) { androidx.compose.runtime.mutableStateOf<Long?>(null) }

    // Dialog and sheet visibility.
    var showSave by remember { androidx.compose.runtime.mutableStateOf(false) }
    var showDiscard by remember { androidx.compose.runtime.mutableStateOf(false) }
    var showAnywayAlert by remember { androidx.compose.runtime.mutableStateOf(false) }
    var exportPlacemark by remember { androidx.compose.runtime.mutableStateOf<com.peldafen.sora.core.places.PlacemarkEntity?>(null) }
    var showMaps by remember { androidx.compose.runtime.mutableStateOf(false) }

    // Show any message as a snackbar, then clear it.
    LaunchedEffect(message) {
        // Only the active plan's messages are shown, so planner messages never surface while a
        // saved route is open.
        if (planId == null) {
            state.message?.let {
                planner.consumeMessage()
                // The snackbar runs in the screen scope, not in this effect, because clearing the
                // message re-keys the effect and would cancel a snackbar shown inside it.
                scope.launch { snackbar.showSnackbar(it) }
            }
        }
    }
    // The start-time picker: the active plan keeps its own start time, a saved route uses the picked one.
    var showTimePicker by remember { androidx.compose.runtime.mutableStateOf(false) }
    var pickedStart by remember(planId) { androidx.compose.runtime.mutableStateOf<Long?>(null) }
    // The active plan always uses its draft's start time; a saved route has none until the user
    // picks one, and the pick resets when planId changes.
    val anchor = if (planId == null) state.draft.startTime else pickedStart

    Scaffold(
        topBar = {
            RouteDetailTopBar(title, onBack, {
                // 3D opens only for a saved route; on the active plan this does nothing.
                planId?.let { onOpen3d(it) }
            }, planId, analysis, showDiscard, { showDiscard = it }, state, saved, scope, planner, container, onOpenMap,
                { showSave = true }, { showAnywayAlert = true }, snackbar, { exportPlacemark = it }, { showMaps = true })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        RouteDetailBody(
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
        NameDialog(
            title = "Save route",
            initial = state.draft.name ?: title,
            onDismiss = { showSave = false },
            onSave = { typed -> scope.launch { planner.saveActive(typed.ifBlank { title }) }; showSave = false },
        )
    }
    // Export dialog for a single place.
    exportPlacemark?.let { pin ->
        ExportDialog(placesViewModel, ExportRequest(pin.name, listOf(pin)), { exportPlacemark = null })
    }
    // Confirmation before starting anyway.
    if (showAnywayAlert) {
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
                        // Only the active plan confirms through the planner; a saved route just
                        // opens the map.
                        scope.launch { planner.confirmStartRideAnyway() }
                    } else {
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

    // Open the route in other map apps.
    if (showMaps) {
        // The sheet appears only once an analysis exists; until then showMaps stays set but
        // nothing is drawn.
        analysis?.let { a ->
            RouteMapsSheet(a, title, settings, { showMaps = false }) { message ->
                scope.launch { snackbar.showSnackbar(message) }
            }
        }
    }
}
