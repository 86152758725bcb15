/*
 * Builds the Compose route-planning panel, drawn from a PlanState snapshot, where every edit goes
 * straight to PlanSession methods. PlannerPanel reads the draft's anchor list to decide which
 * sections appear: the setup rows (profile chips, endpoint rows, draw mode), the selected point's
 * actions, a hint or the live Summary, and the route buttons. Map positions come from the centre
 * lambda and my location from the me parameter. Search, details, the 3D view and map downloads are
 * passed back out through callbacks. The only local state is the two dialog flags, the overflow
 * menu flag and the saveable editing toggle. defaultName supplies the save dialog's suggested
 * name, and Summary shows progress text until both the analysis and its stats exist.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.LegMode
import com.peldafen.sora.core.plan.LegStatus
import com.peldafen.sora.core.plan.PlanProfile
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.PlanState
import com.peldafen.sora.ui.places.NameDialog

import kotlinx.coroutines.launch

/**
 * The route-planning panel: profile chips, the start and end rows, the
 * selected point's inline actions, the live summary and the route actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlannerPanel(
    session: PlanSession,
    state: PlanState,
    units: UnitPrefs,
    me: GeoPoint?,
    centre: () -> GeoPoint?,
    onSearch: (PlanSlot) -> Unit,
    onDetails: () -> Unit,
    on3d: () -> Unit,
    onDownloadMaps: () -> Unit,
) {
    // The save dialog launches the suspend call savePlan in this scope, so the save keeps running
    // after the dialog has closed itself.
    val scope = rememberCoroutineScope()
    // These three flags use plain remember, so unlike editing they reset when the activity is
    // recreated.
    var saveDialog by remember { mutableStateOf(false) }
    // Holds the anchor index whose rename dialog is open; null means that no rename dialog is
    // shown.
    var nameDialog by remember { mutableStateOf<Int?>(null) }
    var showMore by remember { mutableStateOf(false) }
    // The profile and endpoint rows can be tucked away once a route exists;
    // one tap brings them back.
    var editing by rememberSaveable { mutableStateOf(true) }
    val draft = state.draft
    // With fewer than two anchors the setup rows are always shown, whatever editing says. For
    // example, collapse a route and then clear it: anchors become 0, setup becomes true, and the
    // profile and endpoint rows come back without a tap.
    val setup = editing || draft.anchors.size < 2

    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Header: title, undo / redo, the menu of route level actions,
            // and clear.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Plan a route", Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only once there is a route to make room for.
                if (draft.anchors.size >= 2) {
                    // The toggle is only drawn once a route exists, and it only flips editing. The
                    // icon points down while the setup is expanded.
                    IconButton(onClick = { editing = !editing }) {
                        Icon(
                            if (editing) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
                            if (editing) "Show less" else "Show the route setup",
                        )
                    }
                }
                // Undo and redo go straight to the session, and their enabled state comes from the
                // same snapshot.
                IconButton(onClick = session::undo, enabled = state.canUndo) {
                    Icon(Icons.Filled.Undo, "Undo")
                }
                IconButton(onClick = session::redo, enabled = state.canRedo) {
                    Icon(Icons.Filled.Redo, "Redo")
                }
                Box {
                    IconButton(onClick = { showMore = true }) {
                        Icon(Icons.Filled.MoreVert, "Route actions")
                    }
                    // The menu is open while showMore is true, and dismissing it resets the flag.
                    // Each item below clears showMore before acting, so the menu closes even when
                    // the action recomposes the panel.
                    DropdownMenu(showMore, { showMore = false }) {
                        DropdownMenuItem(
                            text = { Text("Reverse") },
                            enabled = draft.anchors.size >= 2,
                            onClick = { showMore = false; session.reverse() },
                        )
                        // roundTrip needs at least two anchors, the same as Reverse.
                        DropdownMenuItem(
                            text = { Text("Loop back to start") },
                            enabled = draft.anchors.size >= 2,
                            onClick = { showMore = false; session.roundTrip() },
                        )
                        // Only offered when some leg came back with a note.
                        if (state.legs.any { it.leg?.note != null }) {
                            DropdownMenuItem(
                                text = { Text("Retry failed legs") },
                                onClick = { showMore = false; session.retryFailed() },
                            )
                        }
                        // Like the bottom 3D button, this needs state.complete rather than just a
                        // finished analysis.
                        DropdownMenuItem(
                            text = { Text("3D view") },
                            enabled = state.complete,
                            onClick = { showMore = false; on3d() },
                        )
                        // Navigation falls back to "Planned route" when the draft is unnamed, and
                        // the session is hidden after navigation has started.
                        DropdownMenuItem(
                            text = { Text("Navigate this route") },
                            enabled = state.analysis != null,
                            onClick = {
                                showMore = false
                                session.navigate(draft.name ?: "Planned route")
                                session.hide()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Download maps") },
                            enabled = state.analysis != null,
                            onClick = { showMore = false; onDownloadMaps() },
                        )
                        // This item needs at least one anchor, but the header Clear icon below is
                        // always enabled.
                        DropdownMenuItem(
                            text = { Text("Clear the route") },
                            enabled = draft.anchors.isNotEmpty(),
                            onClick = { showMore = false; session.clear() },
                        )
                    }
                }
                IconButton(onClick = session::clear) {
                    Icon(Icons.Filled.Clear, "Clear")
                }
            }

            // Profile - shown even before the first point.
            if (setup) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip is drawn for each PlanProfile entry, and a chip is selected when it
                    // matches draft.profile. The row scrolls sideways when the chips don't fit.
                    PlanProfile.entries.forEach { profile ->
                        FilterChip(
                            selected = draft.profile == profile,
                            onClick = { session.setProfile(profile) },
                            label = { Text(profile.label) },
                        )
                    }
                }
            }

            // Endpoint rows - from my location, the map centre, or by searching.
            if (setup) {
                // The value is the first anchor's name, or "Point on the map" when it has none. It
                // is null when there are no anchors, which EndpointRow shows as "Not set".
                EndpointRow(
                    label = "From",
                    value = draft.anchors.firstOrNull()?.let { it.name ?: "Point on the map" },
                    color = "#34C759",
                    onMe = me?.let { here -> { session.setStart(here, "My location") } },
                    onCentre = { centre()?.let { session.setStart(it, null) } },
                    onSearch = { onSearch(PlanSlot.START) },
                )
                // The destination is only shown with two or more anchors. With one anchor,
                // lastOrNull would return the start, and without takeIf the start would appear in
                // both rows.
                EndpointRow(
                    label = "To",
                    value = draft.anchors.lastOrNull()?.takeIf { draft.anchors.size >= 2 }
                        ?.let { it.name ?: "Point on the map" },
                    color = "#FF3B30",
                    onMe = me?.let { here -> { session.setEnd(here, "My location") } },
                    onCentre = { centre()?.let { session.setEnd(it, null) } },
                    onSearch = { onSearch(PlanSlot.END) },
                )

                // Via-point count, then how new legs are drawn.
                if (draft.anchors.size > 2) {
                    Text(
                        "${draft.anchors.size - 2} via point${if (draft.anchors.size == 3) "" else "s"}" +
                            " · tap a point to edit it",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The draw mode is a session-wide setting, separate from the per-leg mode that
                    // SelectedPointRow edits.
                    FilterChip(
                        selected = state.drawMode == LegMode.AUTO,
                        onClick = { session.setDrawMode(LegMode.AUTO) },
                        label = { Text("Auto route") },
                    )
                    FilterChip(
                        selected = state.drawMode == LegMode.STRAIGHT,
                        onClick = { session.setDrawMode(LegMode.STRAIGHT) },
                        label = { Text("Straight") },
                    )
                    Spacer(Modifier.weight(1f))
                    // Adds an anchor at the map centre, or does nothing if the centre is unknown.
                    TextButton(onClick = { centre()?.let { session.addPoint(it, null) } }) {
                        Text("Add map-centre point")
                    }
                }
            }

            // Inline actions for the selected point.
            state.selected?.let { index ->
                SelectedPointRow(
                    index = index, last = draft.anchors.lastIndex,
                    name = draft.anchors.getOrNull(index)?.name,
                    nextMode = if (index < draft.legCount) draft.modeOf(index) else null,
                    onMove = { centre()?.let { session.moveSelected(it) } },
                    onDelete = PlannerDeleteSelectedAction(session),
                    onRename = { nameDialog = index },
                    onNextMode = { session.setLegMode(index, it) },
                    onClose = { session.select(null) },
                )
            }

            // The bar sits above the hint or summary whenever the session reports busy, including
            // during a save.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())

            // Hints until there is a route, then the live summary.
            if (draft.anchors.isEmpty()) {
                // With no anchors only this hint is shown.
                Text(
                    "Tap the map to set the start, or choose it above.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (draft.anchors.size == 1) {
                // With one anchor the panel asks for the destination. From two anchors on, Summary
                // takes over.
                Text(
                    "Tap the map for the destination. Each tap adds a point; tap the route to add a via point.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else Summary(state, units)

            // Route actions, once there is a route.
            if (draft.anchors.size >= 2) {
                // These buttons only show once a route exists, and all three wait for
                // state.complete.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(onClick = onDetails, enabled = state.complete) {
                        Icon(Icons.Filled.Insights, null, Modifier.padding(end = 4.dp))
                        Text("Elevation detail")
                    }
                    FilledTonalButton(onClick = on3d, enabled = state.complete) {
                        Text("3D view")
                    }
                    OutlinedButton(onClick = { saveDialog = true }, enabled = state.complete) {
                        // A draft that came from a saved placemark is saved as changes rather than
                        // as a new route.
                        Text(if (draft.sourcePlacemarkId != null) "Save changes" else "Save")
                    }
                }
            }
            // This row appears from the first anchor on, but its download button needs two anchors
            // and a finished analysis. The shared padding keeps both buttons compact.
            if (draft.anchors.isNotEmpty()) {
                val padding = PaddingValues(horizontal = 12.dp)
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (draft.anchors.size >= 2) {
                        OutlinedButton(
                            onClick = onDownloadMaps,
                            enabled = state.analysis != null,
                            contentPadding = padding,
                        ) {
                            Icon(Icons.Filled.CloudDownload, null, Modifier.padding(end = 4.dp))
                            Text("Download maps", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                    // The weighted spacer pushes Clear to the right edge even when the download
                    // button is absent.
                    Spacer(Modifier.weight(1f))

                    OutlinedButton(
                        onClick = session::clear,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.7f)),
                        contentPadding = padding,
                    ) {
                        Text("Clear the route")
                    }
                }
            }
        }
    }

    // The suggested name is the draft's own name, or defaultName otherwise. On save the dialog
    // closes first, then savePlan runs with the state captured in this composition.
    if (saveDialog) {
        NameDialog(
            title = "Save route",
            initial = draft.name ?: defaultName(state),
            onDismiss = { saveDialog = false },
            onSave = { name ->
                saveDialog = false
                scope.launch { savePlan(session, name, state) }
            },
        )
    }

    // getOrNull and orEmpty give an empty field when the point is unnamed or the index is out of
    // range. Saving closes the dialog before renaming.
    nameDialog?.let { index ->
        NameDialog(
            title = "Name this point",
            initial = draft.anchors.getOrNull(index)?.name.orEmpty(),
            confirm = "OK",
            onDismiss = { nameDialog = null },
            onSave = { nameDialog = null; session.rename(index, it) },
        )
    }
}

/**
 * What a saved plan is called by default: "start → end".
 */
fun defaultName(state: PlanState): String {
    // Only the first and last anchors are used, and via-point names never appear in the default
    // name.
    val anchors = state.draft.anchors
    // Endpoints named "My location" are treated as unnamed, so that name never goes into the saved
    // title.
    val first = anchors.firstOrNull()?.name?.takeIf { it != "My location" }
    val last = anchors.lastOrNull()?.name?.takeIf { it != "My location" }
    // Worked cases: "Quay" and "Summit" give "Quay → Summit"; "My location" and "Summit" give "To
    // Summit"; a named start with an unnamed end falls to the profile label followed by " route".
    return when {
        first != null && last != null -> "$first → $last"
        last != null -> "To $last"
        else -> "${state.draft.profile.label} route"
    }
}

/**
 * Shows the actions for the selected point in a tinted card: its label with a deselect button, the
 * buttons to move it to the map centre, rename it or delete it, and the mode chips for the leg
 * leaving it. The chips appear only when the caller passes a nextMode, and PlannerPanel passes one
 * only for indexes below draft.legCount.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectedPointRow(
    index: Int,
    last: Int,
    name: String?,
    nextMode: LegMode?,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onRename: () -> Unit,
    onNextMode: (LegMode) -> Unit,
    onClose: () -> Unit,
) {
    // Index 0 is checked before last, so a lone anchor (last = 0) is labelled Start. With last =
    // 4, index 2 gives "Via point 2", and a name adds " · name".
    val label = when (index) {
        0 -> "Start"
        last -> "Destination"
        else -> "Via point $index"
    } + (name?.let { " · $it" } ?: "")

    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label, Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Deselecting goes through the caller's onClose, which clears the session's
                // selection.
                IconButton(onClick = onClose, Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, "Deselect")
                }
            }
            // The action row scrolls sideways, because the buttons and chips together can be wider
            // than the card.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onMove) { Text("Move to map centre") }
                TextButton(onClick = onRename) { Text("Rename") }
                TextButton(onClick = onDelete) { Text("Delete") }
                // The leg leaving this point, not the whole route.
                if (nextMode != null) {
                    Text("Next leg:", style = MaterialTheme.typography.labelMedium)
                    FilterChip(
                        selected = nextMode == LegMode.AUTO,
                        onClick = { onNextMode(LegMode.AUTO) },
                        label = { Text("Auto route") },
                    )
                    FilterChip(
                        selected = nextMode == LegMode.STRAIGHT,
                        onClick = { onNextMode(LegMode.STRAIGHT) },
                        label = { Text("Straight") },
                    )
                }
            }
        }
    }
}

/**
 * One start/end row: a colour dot, the current value, and buttons for my
 * location (when known), the map centre and search.
 */
@Composable
private fun EndpointRow(
    label: String,
    value: String?,
    color: String,
    onMe: (() -> Unit)?,
    onCentre: () -> Unit,
    onSearch: () -> Unit,
) {
    // The dot's colour comes from the string parameter through PlanFormat.color, and a 50 percent
    // corner radius makes it round.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            Modifier.size(12.dp), shape = RoundedCornerShape(50),
            color = PlanFormat.color(color),
        ) {}
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                label, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A set value is shown semibold, and a missing one shows as "Not set" in normal
            // weight. Long names are cut to one line with an ellipsis.
            Text(
                value ?: "Not set",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (value != null) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The location button only appears when the caller supplied onMe.
        onMe?.let {
            IconButton(onClick = it) {
                Icon(Icons.Filled.MyLocation, "$label: my location")
            }
        }
        // Each content description starts with the row label, so screen readers can tell the From
        // and To buttons apart.
        IconButton(onClick = onCentre) { Icon(Icons.Filled.Add, "$label: map centre") }
        IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "$label: search") }
    }
}

/**
 * Shows the route totals, a line of extras, the mini profile and the first warning, or a single
 * progress line until the stats exist.
 */
@Composable
private fun Summary(state: PlanState, units: UnitPrefs) {
    val analysis = state.analysis
    val route = analysis?.stats
    // Legs with status DONE give the progress count while routing.
    val done = state.legs.count { it.status == LegStatus.DONE }

    // The totals need both the analysis and its stats. While routing, the leg shown is done + 1
    // capped at the leg count, so with 3 of 3 legs done it reads "3 of 3", not "4 of 3".
    if (analysis == null || route == null) {
        // Progress instead of totals while the route is still being worked out.
        Text(
            if (state.routing) "Routing leg ${(done + 1).coerceAtMost(state.legs.size)} of ${state.legs.size}…"
            else "Analysing elevation…",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    // Distance, time, climb and descent are joined with " · " into one bold line, and distance,
    // climb and descent follow the user's unit preferences.
    val line = buildString {
        append(Units.distance(route.lengthM, units))
        append(" · ").append(PlanFormat.duration(route.timeS))
        append(" · ").append(PlanFormat.climb(route.gainM, units))
        append(" · ").append(PlanFormat.descent(route.lossM, units))
    }
    Text(line, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

    // Secondary details under the totals.
    val extras = buildList {
        // The highest point is shown only when maxEle exists, and the steepest grade only when it
        // is at least 1.0. A flat route with a 0.4 maximum gets no steepest entry.
        route.maxEle?.let { add("highest ${Units.altitudeFromMeters(it, units)}") }
        route.maxUpPct?.takeIf { it >= 1.0 }?.let { add("steepest ${PlanFormat.grade(it)}") }
        // The note about straight legs takes priority, so a route that used both straight legs and
        // offline routing shows only that note.
        if (Engine.STRAIGHT in state.enginesUsed && state.legs.any { it.leg?.note != null })
            add("some legs straight (no routing)")
        else if (Engine.BROUTER_APP in state.enginesUsed) add("routed offline")
    }
    if (extras.isNotEmpty()) {
        Text(
            extras.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Only the first warning is shown, under the mini profile built from the same analysis.
    MiniProfile(analysis)
    analysis.warnings.firstOrNull()?.let {
        Text(
            "⚠ $it", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Leaves a small gap before the route buttons that PlannerPanel places next.
    Spacer(Modifier.height(2.dp))
}
