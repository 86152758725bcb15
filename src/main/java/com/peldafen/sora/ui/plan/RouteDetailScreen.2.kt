package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.MapFocus
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.SavedRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TopAppBar is experimental Material3 API, so this opt-in is required for it to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun routeDetailTopBar(
    title: String,
    onBack: () -> Unit,
    onPick: (Long?)->Unit,
    id: Long?,
    analysis: RouteAnalysis?,
    menuOpen: MutableState<Boolean>,
    saved: State<SavedRoute?>,
    scope: CoroutineScope,
    session: PlanSession,
    placemark: State<PlacemarkEntity?>,
    container: AppContainer,
    onOpenMap: () -> Unit,
    renaming: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    longState: MutableState<Long?>,
    intState: MutableState<Int?>,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = {
            Box {
                // Stays disabled until an analysis exists. The id passed on may still be null.
                IconButton({ onPick(id) }, enabled = analysis != null) { Icon(Icons.Filled.Map, null) }
                // The menu stays open until onDismissRequest clears the same flag.
                IconButton({ writeFlag14(menuOpen, true) }) { Icon(Icons.Filled.MoreVert, null) }
                DropdownMenu(expanded = readFlag13(menuOpen), onDismissRequest = { writeFlag14(menuOpen, false) }) {
                    // The last argument is the DropdownMenu's ColumnScope, so the menu items are
                    // laid out in its column.
                    routeDetailMenuContent(
                        id,
                        saved,
                        scope,
                        session,
                        placemark,
                        container,
                        onOpenMap,
                        analysis,
                        title,
                        menuOpen,
                        renaming,
                        confirmDelete,
                        snackbar,
                        longState,
                        intState,
                        this
                    )
                }
            }
        },
    )
}

/**
 * Loads the route into the planner session off the composition thread. On success it focuses the
 * map on the saved track and opens the map. If the load fails, it shows a snackbar.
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
    // A null id does nothing at all, and no snackbar is shown.
    id?.let { scope.launch {
        // The step is never below 1, so tracks under 400 points keep every point. For example, n =
        // 1000 gives step 5 and 200 points, while n = 450 gives step 2 and 225 points. onOpenMap
        // runs after any successful load, even without a track to focus.
        if (session.load(it)) { readSavedRoute(saved)?.analysis?.track?.let { t ->
            // Thin the track out before focusing the map on it.
            container.mapBus.focus.value = MapFocus(
                (0 until t.n step maxOf(1, t.n / 200)).map { i -> GeoPoint(t.lat[i], t.lon[i]) }
            ) }; onOpenMap() }
        else snackbar.showSnackbar("This route can't be opened in the planner") } }
}

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readLong28(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readCount7(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readFlag22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readPlacemark19(state: MutableState<PlacemarkEntity?>): PlacemarkEntity? {
    return state.value
}

private fun readFlag16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readFlag25(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readFlag13(state: MutableState<Boolean>): Boolean {
    return state.value
}
