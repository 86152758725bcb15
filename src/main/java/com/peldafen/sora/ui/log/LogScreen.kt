/*
 * Shows the jump logbook. A LogViewModel built from the app container supplies jumps, stats, a
 * pending draft, import messages and filter state as flows, which the screen collects and renders
 * in one lazy list. The drop-zone and year filters live in the model. The comparison selection and
 * the breakdown toggle are local saveable state. Taps either open a jump through onOpenJump or,
 * once any jump is selected, toggle it, and the bottom bar then hands the selected ids to
 * onCompare. Dashboard and Breakdown render the summary card from LogStats and only read their
 * arguments.
 */
package com.peldafen.sora.ui.log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.LogStats
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.MetricRow
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.theme.LocalStatusColors
import kotlinx.coroutines.launch
import java.util.Calendar

@Composable
fun LogScreen(
    settings: Settings,
    onOpenJump: (Long) -> Unit,
    onCompare: (List<Long>) -> Unit = {},
    onOpenBadges: () -> Unit = {},
) {
    val context = LocalContext.current
    val container = context.appContainer
    // The factory is only used when no LogViewModel exists yet for this owner, so later
    // recompositions get the same model back instead of a new one.
    val model: LogViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LogViewModel(container) as T
    })
    val jumps by model.jumps.collectAsState()
    val badges by model.badgeCount.collectAsState()
    val stats by model.stats.collectAsState()
    val draft by model.draft.collectAsState()
    val filterDz by model.filterDz.collectAsState()
    val filterYear by model.filterYear.collectAsState()
    // Whether the summary shows its breakdowns; rememberSaveable keeps this, and the selection
    // below, across recreation of the screen.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Ids chosen for comparison, in the order they were picked; an empty list means normal
    // tap-to-open behaviour.
    val selectedState = rememberSaveable { mutableStateOf<List<Long>>(emptyList()) }
    var selected by selectedState
    val selectionMode = selected.isNotEmpty()
    val importMessage by model.importMessage.collectAsState()
    val dropZones by model.dropZones.collectAsState()
    val scope = rememberCoroutineScope()
    // The document picker yields null when the user backs out, so nothing is imported then.
    // Otherwise the file is read and imported in the composition's coroutine scope, and the model
    // is handed onOpenJump as well.
    val flySightPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) scope.launch { importFlySightFile(model, onOpenJump, context, uri) }
    }

    val units = settings.units
    // One Calendar in the device's default time zone is reused for every jump in the filter below,
    // so its time is set again before each year is read.
    val cal = Calendar.getInstance()
    // Both filters must match, and a null filter matches everything, so setting a year and a drop
    // zone shows only jumps at that zone in that year.
    val filtered = jumps.filter { j ->
        (filterDz == null || j.dzName == filterDz) &&
            (filterYear == null || run {
                cal.timeInMillis = j.startedAt
                // The year is compared as text because filterYear is only set from the year chips,
                // whose values are the strings from stats.byYear.
                cal.get(Calendar.YEAR).toString() == filterYear
            })
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The 96dp bottom padding keeps the last card clear of the floating button or selection
        // bar, which is drawn over the list in the same Box.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Logbook", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                    // OpenDocument filters by MIME type. The generic text and octet-stream entries
                    // let CSV files be picked even when a provider reports them under another
                    // type.
                    TextButton(onClick = {
                        flySightPicker.launch(arrayOf(
                            "text/*",
                            "text/csv",
                            "text/comma-separated-values",
                            "application/octet-stream",
                        ))
                    }) { Text("Import") }
                }
                // Import feedback from the model is shown in the error colour whenever it is
                // non-null.
                importMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // The hint needs at least two jumps, the minimum a comparison accepts, and hides
                // once a selection has started.
                if (jumps.size >= 2 && !selectionMode) {
                    Text(
                        "Tip: long-press jumps to compare them (up to 5).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // A pending draft gets its own card above the dashboard, and Review opens it by id
            // like any other jump.
            draft?.let {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Jump #${it.jumpNumber} is waiting for review", style = MaterialTheme.typography.titleMedium)
                                Text("${it.dzName} · ${Formats.dateTime(it.startedAt)}")
                            }
                            TextButton(onClick = { onOpenJump(it.id) }) { Text("Review") }
                        }
                    }
                }
            }
            // The dashboard is skipped both while stats are null and when they count zero jumps.
            stats?.takeIf { it.totalJumps > 0 }?.let {
                item { Dashboard(it, settings, expanded, badges, onOpenBadges) { expanded = !expanded } }
            }
            if (jumps.isNotEmpty()) {
                // Takes the larger of the list size and the highest recorded jump number. For
                // example, 4 jumps whose highest number is 250 give 250, while 4 jumps all
                // numbered 0 give 4.
                val nextJumpNumber = maxOf(jumps.size, jumps.maxOfOrNull { it.jumpNumber } ?: 0)
                // Jumps without a measured distance to target are dropped rather than counted as
                // zero.
                val landingDistances = jumps.mapNotNull { it.distanceToTargetM }
                item { LandingAccuracyCard(jumps, dropZones, settings) }
                item { ProgressionCard(nextJumpNumber, landingDistances, settings, model::toggleSkill) }
            }
            if (jumps.isNotEmpty()) {
                item {
                    // Year chips come from the stats breakdown, so none appear while stats are
                    // null.
                    val years = stats?.byYear?.map { it.first }.orEmpty()
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // All shows as selected only when neither filter is set, and tapping it
                        // clears both.
                        FilterChip(selected = filterDz == null && filterYear == null, onClick = { model.filterDz.value = null; model.filterYear.value = null }, label = { Text("All") })
                        // Tapping the active year chip clears the year filter and tapping another
                        // replaces it; the drop-zone filter is left as it was.
                        years.forEach { y ->
                            FilterChip(selected = filterYear == y, onClick = { model.filterYear.value = if (filterYear == y) null else y }, label = { Text(y) })
                        }
                        // Drop-zone chips list each non-blank name once, in the order it first
                        // occurs in the jump list. Jumps without a drop zone have no chip of their
                        // own.
                        jumps.map { j -> j.dzName }.filter { it.isNotBlank() }.distinct().forEach { dz ->
                            FilterChip(selected = filterDz == dz, onClick = { model.filterDz.value = if (filterDz == dz) null else dz }, label = { Text(dz) })
                        }
                    }
                }
            }
            // The empty-state card appears only when there are no jumps at all. Filters that match
            // nothing just leave the list below empty.
            if (jumps.isEmpty()) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Your logbook is empty", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Tap Start below for a timed jump, or use Import → pick your DZ's FlySight CSV. " +
                                    "After each jump you review the result locally, then save or discard it.",
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                        }
                    }
                }
            }
            // Rows are keyed by jump id so each card keeps its identity when filters change or
            // jumps are added.
            items(filtered, key = { it.id }) { jump ->
                val checked = jump.id in selected
                // In selection mode a tap toggles the jump; otherwise it opens it. A long press
                // only toggles while fewer than five are selected, so with five chosen a tap is
                // the way to drop one.
                Card(
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        onClick = { if (selectionMode) toggle(selectedState, jump.id) else onOpenJump(jump.id) },
                        onLongClick = { if (selected.size < 5) toggle(selectedState, jump.id) },
                    ),
                    colors = if (checked) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else CardDefaults.cardColors(),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spoken label repeats the visible text in full words, such as
                        // freefall for FF. It is set on the merged column so TalkBack reads one
                        // sentence per jump.
                        val label = "Jump ${jump.jumpNumber}. ${jump.dzName.ifBlank { "No DZ" }}, ${Formats.date(jump.startedAt)}." +
                            " Exit ${Units.altitudeFromFeet(jump.exitAltitudeFt, units)}," +
                            " freefall ${Units.duration(jump.freefallSeconds)}.${if (jump.cutaway) " Cutaway." else ""}"
                        Column(modifier = Modifier.weight(1f).semantics(mergeDescendants = true) { contentDescription = label }) {
                            Text("Jump ${jump.jumpNumber}", style = MaterialTheme.typography.titleMedium)
                            Text("${jump.dzName.ifBlank { "No DZ" }} · ${Formats.date(jump.startedAt)}")
                            Text(
                                "Exit ${Units.altitudeFromFeet(jump.exitAltitudeFt, units)}" +
                                    " · FF ${Units.duration(jump.freefallSeconds)}" +
                                    if (jump.cutaway) " · cutaway" else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The check mark carries contentDescription = null so TalkBack
                        // reads it once via the card's merged label above, not twice.
                        if (checked) Icon(Icons.Default.Check, contentDescription = null)
                    }
                }
            }
        }
        // The selection bar replaces the Start button while any jump is selected.
        if (selected.isNotEmpty()) {
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                shadowElevation = 6.dp,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One pick is not enough to compare, so the text prompts for a second one.
                    Text(
                        if (selected.size == 1) "Pick another jump" else "${selected.size} jumps selected",
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { selected = emptyList() }) { Text("Clear") }
                    // Compare needs at least two ids. The selection is cleared right after it is
                    // handed to onCompare, which also closes this bar.
                    Button(
                        onClick = { onCompare(selected); selected = emptyList() },
                        enabled = selected.size >= 2,
                    ) { Text("Compare") }
                }
            }
        } else {
            // Start asks the model for a new manual jump and passes onOpenJump along to it.
            ExtendedFloatingActionButton(
                onClick = { model.newManualJump(onOpenJump) },
                icon = { Icon(Icons.Default.FlightTakeoff, contentDescription = null) },
                text = { Text("Start") },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            )
        }
    }
}

/**
 * Summary card built from LogStats: three rows of totals, an optional badge chip and recency line,
 * and, when expanded, up to four breakdown lists. The expanded flag is owned by LogScreen, and
 * onToggle flips it there.
 */
/**
 * A selected id is removed, and a new one is added only while fewer than five are held. With
 * [1,2,3,4,5] selected, toggle(6) leaves the list unchanged and toggle(3) gives [1,2,4,5].
 */
internal fun toggle(selected: MutableState<List<Long>>, id: Long) {
    val ids = selected.value
    selected.value = if (id in ids) ids - id else if (ids.size < 5) ids + id else ids
}

@Composable
private fun Dashboard(
    stats: LogStats,
    settings: Settings,
    expanded: Boolean,
    badges: Pair<Int, Int>?,
    onBadges: () -> Unit,
    onToggle: () -> Unit,
) {
    val units = settings.units
    SectionCard(
        "Summary",
        action = {
            TextButton(onClick = onToggle) { Text(if (expanded) "Less" else "Breakdowns") }
        },
    ) {
        MetricRow {
            Metric("Jumps", stats.totalJumps.toString())
            // Totals of an hour or more switch to hours with one decimal. For example, 5400
            // seconds shows as 1.5 h, while 3599 seconds still goes through Units.duration.
            Metric("Freefall", if (stats.totalFreefallSeconds >= 3600) "%.1f h".format(stats.totalFreefallSeconds / 3600.0) else Units.duration(stats.totalFreefallSeconds))
            Metric("Cutaways", stats.cutaways.toString())
        }
        Spacer(Modifier.height(8.dp))
        MetricRow {
            Metric("30 days", stats.last30Days.toString())
            Metric("90 days", stats.last90Days.toString())
            Metric("180 days", stats.last180Days.toString())
        }
        Spacer(Modifier.height(8.dp))
        MetricRow {
            Metric("Highest exit", Units.altitudeFromFeet(stats.highestExitFt, units))
            Metric("Longest FF", Units.duration(stats.longestFreefallSeconds))
            Metric("Best landing", Units.distance(stats.bestLandingM, units))
        }
        // A null badge pair hides the chip. Otherwise it holds the earned and total counts, and
        // tapping the chip calls onBadges.
        badges?.let { (earned, total) ->
            Spacer(Modifier.height(8.dp))
            AssistChip(
                onClick = onBadges,
                label = { Text("🏅 $earned / $total badges") },
                modifier = Modifier.semantics { contentDescription = "$earned of $total badges earned. Open your profile" },
            )
        }
        // More than 60 days since the last jump switches the line to the caution colour and adds a
        // currency reminder. Exactly 60 days stays in the neutral colour.
        val daysSince = stats.daysSinceLastJump
        if (daysSince != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Last jump $daysSince days ago" +
                    if (daysSince > 60) " — check your DZ's currency / recurrency rules" else "",
                color = if (daysSince > 60) LocalStatusColors.current.caution else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Breakdown("By year", stats.byYear)
            Breakdown("By drop zone", stats.byDz)
            Breakdown("By aircraft", stats.byAircraft)
            Breakdown("By rig", stats.byRig)
        }
    }
}

@Composable
private fun Breakdown(title: String, rows: List<Pair<String, Int>>) {
    // An empty breakdown draws nothing, not even its spacing or title.
    if (rows.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Text(title, style = MaterialTheme.typography.titleSmall)
    // Only the first eight rows are shown, in the order LogStats supplies them.
    rows.take(8).forEach { (name, count) ->
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(name, modifier = Modifier.weight(1f))
            Text(count.toString(), fontWeight = FontWeight.Bold)
        }
    }
}
