package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.TimeModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun warningText(text: String) {
    Text(
        text = "⚠ $text",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(12.dp),
    )
}

// Stores the chosen colouring of the route line.
private fun onColorByChange(scope: CoroutineScope, container: AppContainer, colorBy: PlanColorBy) {
    scope.launch { container.settings.setPlanColorBy(colorBy) }
}

@Composable
private fun filterChipsRow(state: MutableState<Boolean>) {
    // The two chips are mutually exclusive: exactly one is selected for any value of the flag.
    val capped = state.value
    Row {
        FilterChip(
            selected = !capped,
            onClick = { state.value = false },
            label = { Text("Full points") },
        )
        Spacer(Modifier.width(4.dp))
        FilterChip(
            selected = capped,
            onClick = { state.value = true },
            label = { Text("Capped") },
        )
    }
}

@Composable
private fun gradeSection(
    analysis: RouteAnalysis,
    selectedSample: MutableState<Int?>,
    prefs: UnitPrefs,
    capped: MutableState<Boolean>,
) {
    // The chart reads and writes the same selected sample, so a tap updates the highlighted point
    // on the next recomposition.
    GradeProfileChart(
        analysis = analysis,
        selectedSample = selectedSample.value,
        onSelectSample = { selectedSample.value = it },
        prefs = prefs,
        capped = capped.value,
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

private fun onTimeModelChange(scope: CoroutineScope, container: AppContainer, model: TimeModel) {
    // The write runs asynchronously in the given scope and is dropped if that scope is cancelled
    // first.
    scope.launch { container.settings.setTimeModel(model) }
}

private fun onSpeedChange(scope: CoroutineScope, container: AppContainer, speed: Double) {
    scope.launch { container.settings.setFlatSpeed(speed) }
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
    // The note also shows when the surface list is empty, because none() is true on an empty list.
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

private fun onNavigateAlong(
    session: PlanSession,
    name: String,
    analysis: RouteAnalysis,
    savedId: Long?,
    draft: PlanDraft,
    onBack: () -> Unit,
) {
    // The saved route's id takes precedence over the draft's source placemark; when both are null,
    // navigation carries no id.
    session.navigateAlong(name, analysis, savedId ?: draft.sourcePlacemarkId)
    // The session is updated before leaving, so the previous screen already sees the navigation
    // request.
    onBack()
}

private fun requestSave(showSaveDialog: MutableState<Boolean>) {
    showSaveDialog.value = true
}

@Composable
private fun saveButtonLabel(draft: PlanDraft) {
    // A draft that came from an existing placemark overwrites it, so the label says so.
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
    savedRoute: State<SavedRoute>,
    container: AppContainer,
) {
    // A dirty draft with fewer than two anchors is replaced without asking, as is any draft that
    // isn't dirty.
    if (planState.value.dirty && planState.value.draft.anchors.size >= 2) {
        showReplaceDialog.value = true
    } else {
        editInPlanner(savedId, scope, session, onBack, snackbar, savedRoute, container)
    }
}

private fun requestDelete(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = true
}
