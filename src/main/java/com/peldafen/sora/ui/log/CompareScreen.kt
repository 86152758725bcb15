/*
 * Shows several jumps side by side: the view model built from the ids delivers a list of
 * ComparedJump, and it stays null while loading. Each entry carries its color, label, time series,
 * side profile, top view and stats. The screen builds a color legend first. It then draws four
 * line charts and an overlaid top view, using only the jumps with a usable track. A numbers table
 * follows, and every jump appears in it. The legend, charts and table all read the same list in
 * the same order, so a jump keeps its position and color everywhere.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.JumpCompare
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.places.duration
import kotlin.math.abs
import kotlin.math.max

/** Five distinct colors, same order in the legend chips and every chart. */
val COMPARE_COLORS =
    listOf(Color(0xFF2979FF), Color(0xFFFF6D00), Color(0xFF00C853), Color(0xFFD500F9), Color(0xFFFFD600))

/**
 * Side by side comparison of several jumps: the track shapes (side, height, fall rate,
 * ground speed, top view from the exit point) and a numbers table. Charts carry one color
 * per jump; manual jumps without a track stay in the table only. Shareable when there are
 * at least two jumps and every one carries a share id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CompareScreen(
    ids: List<Long>,
    settings: Settings,
    onBack: () -> Unit,
    onOpenJump: (Long) -> Unit,
) {
    val context = LocalContext.current
    // The container comes from the context and is captured by the factory below, so the view model
    // is built with it and the requested ids.
    val container = context.appContainer
    // The key includes the ids in their given order, so each distinct id list gets its own view
    // model, and returning with the same list reuses it; for example [3, 7] gives "compare-3,7"
    // while [7, 3] gives a different key.
    val model: CompareViewModel =
        viewModel(
            key = "compare-${ids.joinToString(",")}",
            factory = object : ViewModelProvider.Factory {
                // The factory returns a CompareViewModel whatever class is asked for, so the cast
                // to T cannot be checked.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CompareViewModel(container, ids) as T
            },
        )
    // Stays null until the view model has loaded the jumps, which drives the progress bar below.
    val jumps by model.jumps.collectAsState()
    // Holds the list only when it has at least two jumps and every jump has a share id, and null
    // otherwise; three jumps with one missing id give null, which hides the share button.
    val shareable = jumps?.takeIf { list ->
        list.size >= 2 && list.all { it.jump.shareId != null }
    }
    // Unit preferences are passed into every formatter lambda below, so charts and table follow
    // the same units.
    val prefs = settings.units

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Compare") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            },
            actions = {
                if (shareable != null) {
                    // The share ids are joined with commas; the !! holds because shareable was
                    // kept only after every shareId was checked non-null.
                    IconButton(onClick = {
                        Links.open(
                            context,
                            "https://app.example/compare?j=" +
                                shareable.joinToString(",") { it.jump.shareId!! },
                            false,
                        )
                    }) { Icon(Icons.Default.Share, null) }
                }
            },
        )
        // A local copy lets the null check below smart-cast the delegated state value.
        val list = jumps
        if (list == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // Leaves the outer column, so only the top bar and progress bar show while loading.
            return@Column
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Color legend (charts and table use the same colors).
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every jump gets a chip, including those without a track, so the legend always
                // matches the table columns.
                list.forEach { jump ->
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(jump.color.copy(alpha = 0.15f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(10.dp).background(jump.color, CircleShape))
                        // The drop zone name is appended only when it is present and not blank.
                        Text(
                            " ${jump.label} · ${Formats.date(jump.jump.startedAt)}" +
                                (jump.jump.dzName?.takeIf { it.isNotBlank() }?.let { " · $it" }
                                    ?: ""),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            // A jump needs at least two time samples to form a line, so only these jumps reach the
            // charts.
            val tracked = list.filter { it.series.seconds.size >= 2 }
            // Explains the gap when some jumps are table-only; for example 4 jumps with 3 tracked
            // shows "1 jump(s)".
            if (tracked.size < list.size) {
                Text(
                    "${list.size - tracked.size} jump(s) have no recorded track — only their " +
                        "logged numbers are compared.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // With no tracked jump every chart is skipped, but the numbers table below still
            // renders.
            if (tracked.isNotEmpty()) {
                SectionCard("Side view (from exit)") {
                    // Distances from exit go in as x values and heights as y values, with the
                    // altitude formatter listed before the distance formatter.
                    MultiLineChart(
                        tracked.map { j ->
                            ChartLine(j.label, j.color, j.side.map { it.distanceM }, j.side.map { it.heightM })
                        },
                        { Units.altitudeFromMeters(it, prefs) },
                        { Units.distance(it, prefs) },
                        "Height against horizontal distance from exit",
                        height = 220.dp,
                    )
                }
                SectionCard("Height") {
                    MultiLineChart(
                        tracked.map { j -> ChartLine(j.label, j.color, j.series.seconds, j.series.heightM) },
                        { Units.altitudeFromMeters(it, prefs) },
                        { "+${duration(it.toLong().coerceAtLeast(0))}" },
                        "Height against time from exit",
                    )
                }
                SectionCard("Fall rate") {
                    MultiLineChart(
                        tracked.map { j -> ChartLine(j.label, j.color, j.series.seconds, j.series.fallRateMps) },
                        { Units.speedFromMps(it, prefs) },
                        { "+${duration(it.toLong().coerceAtLeast(0))}" },
                        "Fall rate against time from exit",
                    )
                }
                SectionCard("Ground speed") {
                    MultiLineChart(
                        tracked.map { j -> ChartLine(j.label, j.color, j.series.seconds, j.series.groundSpeedMps) },
                        { Units.speedFromMps(it, prefs) },
                        { "+${duration(it.toLong().coerceAtLeast(0))}" },
                        "Horizontal speed against time from exit",
                    )
                }

                // The top view needs one shared scale across all jumps, so it uses a custom canvas
                // instead of MultiLineChart.
                SectionCard("From above (aligned at exit)") {
                    TopOverlay(tracked)
                }
            }

            SectionCard("Numbers") {
                NumbersTable(list, settings, onOpenJump)
            }
        }
    }
}

/** Top views on shared east-north axes, north up, with the exit point in the middle. */
@Composable
private fun TopOverlay(jumps: List<ComparedJump>) {
    // The theme color is read here because MaterialTheme cannot be read inside the non-composable
    // draw lambda.
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
    ) {
        // Points from all jumps are pooled so a single scale fits every track.
        val all = jumps.flatMap { it.top }
        // With fewer than two points in total only the empty background is drawn; the caption
        // still shows.
        if (all.size < 2) return@Canvas
        // Largest east or north offset from exit, raised to at least 50 m, plus a 10% margin; an
        // offset of 400 m gives 440, and one of 20 m gives 55.
        val extent = max(50.0, all.maxOf { max(abs(it.eastM), abs(it.northM)) }) * 1.1
        // Pixels per meter, chosen so the extent reaches half the shorter side; on an 800 px
        // square, 400 / 440 gives about 0.91 px per meter.
        val scale = (size.minDimension / 2f) / extent
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Axes through the exit point.
        drawLine(gridColor, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f)
        drawLine(gridColor, Offset(0f, cy), Offset(size.width, cy), strokeWidth = 1f)
        jumps.forEach { jump ->
            if (jump.top.size < 2) return@forEach
            val path = Path()
            jump.top.forEachIndexed { i, point ->
                val x = (cx + point.eastM * scale).toFloat()
                // Screen y grows downward, so north is subtracted to keep north up.
                val y = (cy - point.northM * scale).toFloat()
                // The first point starts the path and every later point extends it.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, jump.color, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The end dot marks the last top-view point of each jump.
            val last = jump.top.last()
            drawCircle(
                jump.color,
                5.dp.toPx(),
                Offset((cx + last.eastM * scale).toFloat(), (cy - last.northM * scale).toFloat()),
            )
        }
        // The exit marker is drawn last so it sits above every track.
        drawCircle(Color(0xFFFF5E3A), 6.dp.toPx(), Offset(cx, cy))
    }
    Text(
        "Exit in the middle (red dot), north up; dots mark where each jump ended.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Lays out a label column followed by one column per jump; rows line up only because every cell
 * uses the same vertical padding.
 */
@Composable
private fun NumbersTable(
    jumps: List<ComparedJump>,
    settings: Settings,
    onOpenJump: (Long) -> Unit,
) {
    val prefs = settings.units
    // Each row pairs a label with a formatter over the stats; a missing duration or glide shows a
    // dash, freefall glide uses two decimals and canopy glide uses one.
    val rows: List<Pair<String, (JumpCompare.Stats) -> String>> = listOf(
        "Exit" to { s -> Units.altitudeFromMeters(s.exitHeightM, prefs) },
        "Deploy" to { s -> Units.altitudeFromMeters(s.deployHeightM, prefs) },
        "Freefall" to { s -> s.freefallS?.let { duration(it.toLong()) } ?: "—" },
        "Avg fall rate" to { s -> Units.speedFromMps(s.avgFallRateMps, prefs) },
        "Max fall rate" to { s -> Units.speedFromMps(s.maxFallRateMps, prefs) },
        "Canopy" to { s -> s.canopyS?.let { duration(it.toLong()) } ?: "—" },
        "Distance flown" to { s -> Units.distance(s.horizontalM, prefs) },
        "Freefall glide" to { s -> s.freefallGlide?.let { "%.2f".format(it) } ?: "—" },
        "Canopy glide" to { s -> s.canopyGlide?.let { "%.1f".format(it) } ?: "—" },
        "From target" to { s -> Units.distance(s.landingToTargetM, prefs) },
    )
    // Scrolls sideways so many jumps keep readable column widths instead of being squeezed.
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        Column {
            // This spacer matches the 40 dp header button in each jump column, keeping the labels
            // level with their values.
            Spacer(Modifier.height(40.dp))
            rows.forEach { (label, _) ->
                Text(
                    label,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
        // Columns follow the list order, so they match the legend and the chart colors.
        jumps.forEach { j ->
            Spacer(Modifier.width(16.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The header opens that jump by its id, and zero content padding keeps it within
                // the fixed 40 dp height.
                TextButton(
                    onClick = { onOpenJump(j.jump.id) },
                    modifier = Modifier.height(40.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(j.label, color = j.color, fontWeight = FontWeight.Bold)
                }
                // Every column walks the same rows list, so each value lands beside its label.
                rows.forEach { (_, value) ->
                    Text(
                        value(j.stats),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
            }
        }
    }
}
