/*
 * Renders the body of the route detail screen: while the analysis or the draft is missing it shows
 * either a prompt to plan on the map or a progress bar, otherwise a vertically scrolling column of
 * cards built from the RouteAnalysis and PlanDraft. It keeps no state of its own. Selections,
 * dialog flags and the pending deletion live in MutableState holders passed in by the caller, and
 * this code writes to them directly. Persistent changes run as coroutines on the supplied scope
 * against the container's settings, tripPlan and routes stores. The dialog flags are only ever set
 * to true here; no dialog is drawn by this code.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.components.SectionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the route detail screen: a placeholder while there is no analysis yet, otherwise the
 * cards describing the planned route.
 */
@Composable
fun RouteDetailContent(
    analysis: RouteAnalysis?,
    draft: PlanDraft?,
    routeId: Long?,
    onOpenMap: () -> Unit,
    uiState: State<RouteDetailUiState>,
    prefs: UnitPrefs,
    settings: Settings,
    scope: CoroutineScope,
    container: AppContainer,
    tripId: Long?,
    session: PlanSession,
    selectedLeg: MutableState<Long?>,
    selectedIndex: MutableState<Int?>,
    onShowOnMap: (Long?) -> Unit,
    routeName: String,
    tripActive: State<Boolean>,
    showCompleteDialog: MutableState<Boolean>,
    pendingDelete: MutableState<Long?>,
    snackbarHostState: SnackbarHostState,
    showResetDialog: MutableState<Boolean>,
    elevationSelection: MutableState<Int?>,
    padding: PaddingValues,
) {
    if (analysis == null || draft == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no route id and no work in progress there is nothing to wait for, so the user
            // is sent to the map. Otherwise something is pending: for example routeId = null with
            // busy = true shows the bar with "Routing and analysing…", while a non-null routeId
            // shows "Analysing the route…".
            if (routeId == null && !uiState.value.busy) {
                Text(
                    "Plan a route on the map first: choose a start and a destination.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(onClick = onOpenMap) { Text("Go to the map") }
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(if (routeId != null) "Analysing the route…" else "Routing and analysing…")
            }
        }
        // Returning here means everything below runs only with a non-null analysis and draft,
        // which Kotlin smart-casts for the rest of the function.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HeadlineCard(analysis, draft, prefs)
        // Each warning gets its own error-coloured card; an empty list adds nothing to the column.
        analysis.warnings.forEach { warning ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Text(warning, modifier = Modifier.padding(12.dp))
            }
        }
        RouteMiniMap(
            routeId = routeId,
            layers = uiState.value.layers,
            analysis = analysis,
            draft = draft,
            settings = settings,
            selection = selectedIndex.value,
        )
        // The chosen colouring is persisted through container.settings in a coroutine on the
        // caller's scope rather than inside the click handler itself.
        ColorByChips(settings) { colorBy -> scope.launch { container.settings.setColorBy(colorBy) } }
        // Trip actions in a horizontally scrollable row.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(onClick = { onShowOnMap(routeId) }) {
                Text("Plan", maxLines = 1, softWrap = false)
            }
            // The session receives the name, analysis, route id and draft before navigating, so
            // the save flow has its data when the map opens.
            OutlinedButton(onClick = { session.openSave(routeName, analysis, routeId, draft); onOpenMap() }) {
                Text("Save trip", maxLines = 1, softWrap = false)
            }
            // An unsaved plan (no route id) can be completed; a saved one can be cleared.
            if (routeId == null) {
                // Enabled only while uiState reports complete; the label switches to "Complete
                // again" once the draft reports it was already completed.
                OutlinedButton(onClick = { showCompleteDialog.value = true },
                    enabled = uiState.value.complete) {
                    Text(
                        when {
                            draft.completed()      -> "Complete again"
                            else                   -> "Complete trip"
                        },
                        maxLines = 1, softWrap = false,
                    )
                }
            } else {
                OutlinedButton(onClick = {
                    if (!uiState.value.busy) {
                        pendingDelete.value = routeId
                        // Steps run in order: an active trip is ended before its route is deleted,
                        // then the map is opened. The snackbar comes last because showSnackbar
                        // suspends until it is dismissed.
                        scope.launch {
                            if (tripActive.value) session.endTrip()
                            container.routes.delete(routeId)
                            onOpenMap()
                            snackbarHostState.showSnackbar("Trip cleared")
                        }
                    }
                }) {
                    Text("Clear trip", maxLines = 1, softWrap = false)
                }
            }
            OutlinedButton(onClick = { showResetDialog.value = true }) {
                Text("Reset trip", maxLines = 1, softWrap = false)
            }
        }
        SectionCard(
            "Elevation profile",
            actions = {
                if (elevationSelection.value != null) {
                    // The Clear action exists only while a point on the elevation chart is
                    // selected, and it resets that selection to null.
                    TextButton(onClick = { elevationSelection.value = null }) { Text("Clear") }
                }
            },
        ) {
            elevationChartContent(analysis, selectedIndex, prefs, elevationSelection)
        }
        StatsCard(analysis, prefs)
        // Leg picks go through legSelected with the current routeId and session; time model and
        // speed changes are persisted via container.tripPlan on the scope.
        TimeCard(
            analysis, draft, prefs, settings, tripId,
            onLeg = { leg -> selectedLeg.legSelected(routeId, session, leg) },
            onTimeModel = { model -> scope.launch { container.tripPlan.setTimeModel(model) } },
            onSpeed = { speed -> scope.launch { container.tripPlan.setSpeedKmh(speed) } },
        )
        // The gradient card is skipped entirely when the analysis has no elevation data.
        if (analysis.hasElevation) SectionCard("Gradient") { gradientContent(analysis, prefs) }
        SectionCard("Way types") { wayTypesContent(analysis, prefs) }
        SectionCard("Surface") { surfaceContent(analysis, prefs) }
        // The card appears only if at least one SAC entry has a class key other than "none"; if
        // every entry is "none", or the list is empty, it is hidden.
        if (analysis.sac.any { it.cls.key != "none" }) {
            SectionCard("Hiking difficulty (SAC scale)") { sacContent(analysis, prefs) }
        }
        if (analysis.climbs.isNotEmpty()) {
            ClimbsCard(analysis, prefs) { index -> selectedIndex.climbSelected(index) }
        }
        // A single leg without a note is hidden; two or more legs, or any leg carrying a note,
        // shows the card.
        if (analysis.legs.size > 1 || analysis.legs.any { it.note != null }) {
            LegsCard(analysis, draft, prefs) { index -> selectedIndex.legSelectedIndex(index) }
        }
        SourcesCard(analysis, draft, session, settings)
    }
}
