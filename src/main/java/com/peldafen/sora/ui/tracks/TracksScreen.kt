/*
 * Shows the track library as one lazy list: the search and filter controls, a totals card with a
 * bar chart, then one row per listed track, with a snackbar laid over the bottom. The screen holds
 * no filtering logic of its own. Each chip and the search field send a copied filter to the view
 * model, and the screen draws whatever `listed`, `summary` and `metric` values the view model
 * publishes. Rows share two state holders owned by `TracksScreen`, one for the track being renamed
 * and one for the tracks being exported. The screen reads them after the list to show the rename
 * dialog or the format dialog, and clears them on dismiss or confirm. Messages from the view model
 * appear once in the snackbar and are then reset to null.
 */
package com.peldafen.sora.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.ui.components.EmptyState
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.places.NameDialog
import com.peldafen.sora.ui.places.duration
import kotlinx.coroutines.CoroutineScope

/**
 * The track library: every recorded or imported track, filtered by text, year, activity and
 * source and sorted, with totals and a chart by month or year. Each track can be opened, shown
 * on the map, followed or backtracked, continued, renamed, given an activity, exported or
 * shared, hidden and deleted (with undo).
 */
@Composable
fun TracksScreen(
    settings: Settings,
    onOpenTrack: (Long) -> Unit,
    onOpenMap: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The container is captured by the factory below, which `viewModel` only calls when no
    // `TracksViewModel` exists yet for this owner. Later recompositions create a new factory
    // object but reuse the stored view model.
    val container = context.appContainer
    val vm: TracksViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TracksViewModel(container) as T
    })
    // Each flow is collected as Compose state, so any emission recomposes only the parts that read
    // it.
    val all by vm.all.collectAsState()
    val listed by vm.listed.collectAsState()
    val summary by vm.summary.collectAsState()
    val filter by vm.filter.collectAsState()
    val metric by vm.metric.collectAsState()
    val message by vm.message.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // These two holders are created once here and passed to every `TrackRow`. A row writes to
    // them, and the dialogs at the end of this function read them. Plain `remember` means they
    // reset if the activity is recreated.
    val renaming = remember { mutableStateOf<TrackItem?>(null) }
    val exporting = remember { mutableStateOf<List<TrackItem>>(emptyList()) }
    val units = settings.units

    // The effect restarts whenever `message` changes. `showSnackbar` suspends until the snackbar
    // is dismissed, and only then is the message cleared. Clearing it lets a later message with
    // the same text count as a change and show again. If a new message arrives while one is
    // showing, the effect is cancelled and restarted with the new text.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.message.value = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item(key = "filters") {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        onBack?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
                        Text("Tracks", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        // Both buttons act only on `listed`, the tracks passing the current
                        // filters, not on every track.
                        TextButton(onClick = { vm.setAllVisible(listed, true) }) { Text("Show all") }
                        TextButton(onClick = { vm.setAllVisible(listed, false) }) { Text("Hide all") }
                    }
                    OutlinedTextField(
                        value = filter.query,
                        onValueChange = { q -> vm.update { it.copy(query = q) } },
                        label = { Text("Search tracks") },
                        leadingIcon = { Icon(Icons.Filled.Search, null) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Years come from `all`, not `listed`, so a year chip stays on screen even
                    // when the other filters hide all of its tracks. For example, tracks from
                    // 2022, 2024 and 2024 give chips [2024, 2022].
                    Filters(filter, all.map { it.year }.distinct().sortedDescending(), vm)
                }
            }
            item(key = "summary") { Summary(summary, metric, units, vm) }
            // The empty-state text tells a library with no tracks at all apart from one where the
            // filters match nothing.
            if (listed.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        if (all.isEmpty()) "No tracks yet" else "No tracks match",
                        if (all.isEmpty()) "Record one from the map, or import a GPX, KML or IGC file in Places."
                        else "Change the search or the filters.",
                    )
                }
            }
            // Rows are keyed by track id, so a row's remembered menu state stays with its track
            // when sorting or filtering moves it.
            items(
                count = listed.size,
                key = IndexedKey({ (it as TrackItem).p.id }, listed),
                contentType = IndexedContentType(NullItemKey, listed),
            ) { i ->
                TrackRow(listed[i], units, vm, scope, snackbar, renaming, exporting, onOpenTrack, onOpenMap)
            }
        }
        // The snackbar host comes after the list inside the `Box`, so it draws on top of it at the
        // bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The dialog shows while a row has set `renaming`. Dismissing and saving both clear the
    // holder, which removes the dialog on the next recomposition.
    renaming.value?.let { t ->
        NameDialog("Rename track", t.p.name, onDismiss = { renaming.value = null }, onSave = { name ->
            vm.rename(t, name)
            renaming.value = null
        }, confirm = "Rename")
    }
    if (exporting.value.isNotEmpty()) {
        val items = exporting.value
        // With exactly one track, its name is used for the title and the shared file. With any
        // other count, "Tracks" is used instead. For example, one track named "Ridge" gives "Share
        // “Ridge”", and two tracks give "Share “Tracks”". The list is captured in `items`, so the
        // share uses the tracks that were selected when the dialog was composed.
        TrackExportDialog(items.singleOrNull()?.p?.name ?: "Tracks", onDismiss = { exporting.value = emptyList() }) { format ->
            vm.share(context, items.singleOrNull()?.p?.name ?: "Tracks", items, format)
            exporting.value = emptyList()
        }
    }
}

/** Year, activity, source and sort chips. */
@Composable
private fun Filters(filter: TrackFilter, years: List<Int>, vm: TracksViewModel) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Year and activity chips toggle membership: tapping a selected value removes it, and
        // tapping any other adds it, so several can be on at once.
        items(years.size) { i ->
            val y = years[i]
            FilterChip(
                selected = y in filter.years,
                onClick = { vm.update { f -> f.copy(years = if (y in f.years) f.years - y else f.years + y) } },
                label = { Text("$y") },
            )
        }
        // Source chips are single-choice. Tapping the current source sets it again, so it cannot
        // be deselected this way.
        items(TrackSource.entries.size) { i ->
            val s = TrackSource.entries[i]
            FilterChip(selected = filter.source == s, onClick = { vm.update { it.copy(source = s) } }, label = { Text(s.label) })
        }
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(TrackActivity.choosable.size) { i ->
            val a = TrackActivity.choosable[i]
            FilterChip(
                selected = a in filter.activities,
                onClick = { vm.update { f -> f.copy(activities = if (a in f.activities) f.activities - a else f.activities + a) } },
                label = { Text("${a.emoji} ${a.label}") },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(TrackSort.entries.size) { i ->
                val s = TrackSort.entries[i]
                FilterChip(selected = filter.sort == s, onClick = { vm.update { it.copy(sort = s) } }, label = { Text(s.label) })
            }
        }
        // The button flips `descending`. The arrow and its content description show the current
        // direction, not the one a tap would switch to.
        IconButton(onClick = { vm.update { it.copy(descending = !it.descending) } }) {
            Icon(
                if (filter.descending) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward,
                if (filter.descending) "Descending" else "Ascending",
            )
        }
    }
}

/** Totals of the listed tracks and the chart of the chosen metric by month or year. */
@Composable
private fun Summary(summary: TrackSummary, metric: TrackMetric, units: UnitPrefs, vm: TracksViewModel) {
    SectionCard("Totals", Modifier.padding(16.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Metric("Tracks", "${summary.count}")
            Metric("Distance", Units.distance(summary.lengthM, units))
            Metric("Time", duration(summary.durationS))
            Metric("Climb", Units.altitudeFromMeters(summary.gainM, units))
            // Steps appear only when the total is above zero. `%,d` groups digits with the default
            // locale's separator, so 12345 reads "12,345" in an English locale.
            if (summary.steps > 0) Metric("Steps", "%,d".format(summary.steps))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The metric chips write straight to `vm.metric`, so exactly one metric is selected at
            // a time.
            TrackMetric.entries.forEach { m ->
                FilterChip(selected = metric == m, onClick = { vm.metric.value = m }, label = { Text(m.label) })
            }
        }
        Bars(summary.bars)
        summary.byActivity.forEach { (a, m) ->
            Text("${a.emoji} ${a.label} · ${Units.distance(m, units)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A plain bar chart: one labelled column per bucket, scaled to the largest. */
@Composable
private fun Bars(bars: List<Pair<String, Double>>) {
    // With no buckets, nothing is drawn, not even the empty row.
    if (bars.isEmpty()) return
    // The tallest bar sets the scale. If the largest value is zero or negative, 1.0 is used so the
    // division below stays finite, and every bar then falls to the minimum height.
    val top = bars.maxOf { it.second }.takeIf { it > 0 } ?: 1.0
    Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
        bars.forEach { (label, value) ->
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                // Height is 0.8 × value / top, clamped to the range 0.02 to 0.8 of the row. The
                // largest bar stops at 80 % so the label fits below it, and a zero bar still shows
                // a 2 % stub. For example, with top = 50, a value of 10 gives 0.16.
                Box(
                    Modifier.width(12.dp).fillMaxHeight((0.8 * value / top).toFloat().coerceIn(0.02f, 0.8f))
                        .background(MaterialTheme.colorScheme.primary),
                )
                Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

/** One track with its figures and the menu of what can be done with it. */
@Composable
private fun TrackRow(
    t: TrackItem,
    units: UnitPrefs,
    vm: TracksViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    renaming: MutableState<TrackItem?>,
    exporting: MutableState<List<TrackItem>>,
    onOpenTrack: (Long) -> Unit,
    onOpenMap: () -> Unit,
) {
    val context = LocalContext.current
    // Both flags are per row. Since rows are keyed by track id, an open menu follows its track if
    // the list reorders.
    var menu by remember { mutableStateOf(false) }
    var activities by remember { mutableStateOf(false) }
    // Remembering the click handler keeps the same instance across recompositions until
    // `onOpenTrack` or the track changes.
    val open = remember(onOpenTrack, t) { OpenTrackClick(onOpenTrack, t) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tracks without an activity fall back to a pin.
        Text(t.activity?.emoji ?: "📍", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.p.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // `listOfNotNull` drops a missing duration or climb, so the line shrinks instead of
            // showing gaps. For example, a track without timing shows only date, distance and
            // climb.
            Text(
                listOfNotNull(
                    Formats.date(t.start),
                    Units.distance(t.stats.lengthM, units),
                    t.stats.durationS?.let { duration(it) },
                    t.stats.gainM?.let { "+" + Units.altitudeFromMeters(it, units) },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // This icon stands alone, so its description is the only label a screen reader gets.
        if (!t.p.visible) Icon(Icons.Filled.VisibilityOff, "Hidden on the map", Modifier.padding(end = 4.dp))
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "Track actions") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each action is remembered keyed on the track, and some also on the view model.
                // Recompositions of the open menu then reuse the same instances.
                val show = remember(vm, t) { ShowOnMap(vm, t, onOpenMap) }
                val navigate = remember(vm, t) { NavigateToTrack(vm, t, onOpenMap) }
                val resume = remember(t) { ContinueTrack(context, t, onOpenMap) }
                val rename = remember(t) { RenameTrack(t, renaming) }
                val export = remember(t) { ExportTrack(t, exporting) }
                val toggle = remember(vm, t) { ToggleVisibility(vm, t) }
                val delete = remember(vm, t) { DeleteTrack(vm, t, scope, snackbar) }
                // Every item closes the menu before it runs its action.
                DropdownMenuItem(text = { Text("Show on map") }, onClick = { menu = false; show() })
                // The Boolean picks the direction: `false` follows the track and `true` backtracks
                // to its start.
                DropdownMenuItem(text = { Text("Navigate along") }, onClick = { menu = false; navigate(false) })
                DropdownMenuItem(text = { Text("Backtrack to start") }, onClick = { menu = false; navigate(true) })
                DropdownMenuItem(text = { Text("Continue recording") }, onClick = { menu = false; resume() })
                DropdownMenuItem(text = { Text("Rename") }, onClick = { menu = false; rename() })
                // This item swaps menus: it closes the action menu and opens the activity menu,
                // which is anchored in the same `Box`.
                DropdownMenuItem(text = { Text("Set activity…") }, onClick = { menu = false; activities = true })
                DropdownMenuItem(text = { Text("Export / share…") }, onClick = { menu = false; export() })
                // The label follows the track's current visibility, and `toggle` flips it.
                DropdownMenuItem(
                    text = { Text(if (t.p.visible) "Hide on map" else "Show on map again") },
                    onClick = { menu = false; toggle() },
                )
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; delete() })
            }
            val setActivity = remember(vm, t) { SetTrackActivity(vm, t) }
            // Picking an activity closes this menu and applies the activity to this track only.
            DropdownMenu(expanded = activities, onDismissRequest = { activities = false }) {
                TrackActivity.choosable.forEach { a ->
                    DropdownMenuItem(text = { Text("${a.emoji} ${a.label}") }, onClick = { activities = false; setActivity(a) })
                }
            }
        }
    }
}

/** Format choice for sharing tracks as a file. */
@Composable
private fun TrackExportDialog(name: String, onDismiss: () -> Unit, onShare: (ExportFormat) -> Unit) {
    // `rememberSaveable` keeps the chosen format across configuration changes. GPX is the default
    // each time the dialog first appears.
    var format by rememberSaveable { mutableStateOf(ExportFormat.GPX) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Share “$name”") },
        text = {
            Column {
                // The whole row and its radio button both set the format, so a tap anywhere on the
                // row selects that format.
                ExportFormat.entries.forEach { f ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = f == format, onClick = { format = f }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = f == format, onClick = { format = f })
                        Text(f.label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onShare(format) }) { Text("Share") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
