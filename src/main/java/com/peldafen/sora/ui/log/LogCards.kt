/*
 * Builds two Compose cards for the jump log. LandingAccuracyCard sorts jumps newest first,
 * summarises distance-to-target figures and, where a jump has both a drop zone and landing
 * coordinates, plots its east/north offset on a target-centred scatter canvas. ProgressionCard
 * turns the total jump count into progress towards the next licence via Progression.licenceStatus,
 * and can show a skills checklist. The checklist's ticks come from settings.progressDone or, for
 * the accuracy skill, from the logged distances. Taps are passed up through onToggle, so the only
 * state the card keeps is its show/hide flag.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.LocalFrame
import com.peldafen.sora.core.calc.Progression
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.components.MetricRow
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.theme.LocalStatusColors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun LandingAccuracyCard(jumps: List<JumpEntity>, dropZones: List<DropZoneEntity>, settings: Settings) {
    // If two drop zones share an id, associateBy keeps the last one.
    val zonesById = dropZones.associateBy { it.id }
    // Newest first, so take(10) below means the ten latest jumps and offsets[0] is the latest
    // plotted jump.
    val ordered = jumps.sortedByDescending { it.startedAt }

    // East/North offsets of the landing point from the drop zone target, for jumps with a
    // tied drop zone AND a landing point; anything 500 m or further away is left out.
    val offsets = ordered.mapNotNull { j ->
        val zone = j.dzId?.let { zonesById[it] } ?: return@mapNotNull null
        val lat = j.landingLat ?: return@mapNotNull null
        val lon = j.landingLon ?: return@mapNotNull null
        // The result is destructured as (e, n) and read through first/second below, so it is an
        // east/north pair in metres.
        LocalFrame.toEN(zone.target, GeoPoint(lat, lon))
    }.filter { (e, n) -> hypot(e, n) < 500.0 }

    // Built separately from offsets, so the averages and the dots can come from different jumps;
    // jumps without a distance simply drop out.
    val distances = ordered.mapNotNull { it.distanceToTargetM }
    // Returning before SectionCard hides the whole card, and it also guards min(), which throws on
    // an empty list.
    if (distances.isEmpty()) return

    // With 25 distances, recent is entries 0–9 and earlier is 10–19; the last five are ignored.
    // With 14 distances, earlier holds 4.
    val recent = distances.take(10)
    val earlier = distances.drop(10).take(10)

    SectionCard("Landing accuracy") {
        MetricRow {
            Metric("Avg last 10", Units.distance(recent.average(), settings.units))
            Metric("Best", Units.distance(distances.min(), settings.units))
            Metric("Within 20 m", Progression.accurateLandings(distances).toString())
        }
        if (earlier.isNotEmpty()) {
            // A lower average distance means closer landings, so this counts as improving.
            val improved = recent.average() < earlier.average()
            Text(
                if (improved) "Improving: previous 10 averaged ${Units.distance(earlier.average(), settings.units)}"
                else "Previous 10 averaged ${Units.distance(earlier.average(), settings.units)}",
                color = if (improved) LocalStatusColors.current.go else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (offsets.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            val ringColor = MaterialTheme.colorScheme.outline
            val dotColor = MaterialTheme.colorScheme.secondary
            val latestColor = MaterialTheme.colorScheme.primary
            // The farthest offset is measured over all offsets, even though only 30 are drawn.
            val maxR = offsets.maxOf { hypot(it.first, it.second) }
            // Keeps at least 50 m of view plus 10% margin: a farthest dot at 40 m gives 50, one at
            // 200 m gives 220.
            val radius = max(50.0, maxR * 1.1)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Canvas(Modifier.size(220.dp)) {
                    // Pixels per metre, so that radius reaches the canvas edge; a 660 px canvas
                    // with radius 50 gives 6.6 px/m.
                    val scale = size.minDimension / 2f / radius.toFloat()
                    // Rings larger than the view radius are skipped, so with radius 50 the 100 m
                    // ring is not drawn.
                    listOf(10.0, 25.0, 50.0, 100.0).filter { it <= radius }.forEach { ring ->
                        drawCircle(ringColor, radius = (ring * scale).toFloat(),
                            center = center, style = Stroke(width = 2f))
                    }
                    // The crosshair lines cross at the centre, which is the target.
                    drawLine(ringColor, Offset(center.x, 0f), Offset(center.x, size.height), strokeWidth = 1f)
                    drawLine(ringColor, Offset(0f, center.y), Offset(size.width, center.y), strokeWidth = 1f)
                    // North is subtracted because canvas y grows downward. Only the 30 newest
                    // offsets are drawn, and index 0 gets the larger highlight dot.
                    offsets.take(30).forEachIndexed { i, (e, n) ->
                        drawCircle(
                            color = if (i == 0) latestColor else dotColor.copy(alpha = 0.75f),
                            radius = if (i == 0) 9f else 6f,
                            center = Offset(center.x + (e * scale).toFloat(), center.y - (n * scale).toFloat()),
                        )
                    }
                }
            }
            Text("Rings: 10 / 25 / 50 m · north up · latest jump highlighted",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ProgressionCard(
    totalJumps: Int,
    distances: List<Double>,
    settings: Settings,
    onToggle: (String) -> Unit,
) {
    val status = Progression.licenceStatus(totalJumps)
    // Saved across configuration changes, so the list stays open after rotation.
    var showSkills by rememberSaveable { mutableStateOf(false) }

    SectionCard(
        title = "Progression",
        action = {
            TextButton(onClick = { showSkills = !showSkills }) { Text(if (showSkills) "Hide" else "Skills") }
        },
    ) {
        Text(
            status.current?.let { "${it.title} jump count reached" } ?: "Working towards your first licence",
            fontWeight = FontWeight.SemiBold,
        )
        status.next?.let { next ->
            val prevRequired = status.current?.jumpsRequired ?: 0
            val required = next.jumpsRequired ?: 1
            val progress = remember(totalJumps, prevRequired, required) {
                (((totalJumps - prevRequired).toFloat() / (required - prevRequired).coerceAtLeast(1)))
                    .coerceIn(0f, 1f)
            }
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(8.dp))
            Text(
                "${status.jumpsToNext} jumps to ${next.title} (${next.detail.lowercase()})",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text("Jump counts follow common USPA-style numbers — check your national association's rules.",
            style = MaterialTheme.typography.bodySmall)

        if (showSkills) {
            val accurate = Progression.accurateLandings(distances)
            Progression.SKILLS.forEach { skill ->
                val autoDone = skill.id == "skill_accuracy" && accurate >= 10
                val done = autoDone || skill.id in settings.progressDone
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clicks on an auto-done box are ignored, so the stored set is never changed
                    // for it.
                    Checkbox(checked = done, onCheckedChange = { if (!autoDone) onToggle(skill.id) })
                    // Zero width plus weight(1f) lets the text take the space left over after the
                    // checkbox.
                    Column(Modifier.width(0.dp).weight(1f)) {
                        Text(skill.title)
                        Text(if (autoDone) "Done — from your logbook" else skill.detail,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Uses the same rule as the rows; && binds tighter than ||. With 8 skills of which 3
            // are done, this shows 38%.
            val done = Progression.SKILLS.count { it.id == "skill_accuracy" && accurate >= 10 || it.id in settings.progressDone }
            Text("$done of ${Progression.SKILLS.size} skills done (${(done * 100.0 / Progression.SKILLS.size).roundToInt()}%)",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
