/*
 * Compose pieces for the live jump screen, all drawn from a LiveJumpState passed in by the caller.
 * JumpLockOverlay blocks every touch except a two-second press on its ring, which then calls
 * onUnlock. LiveControlBar routes the stop, canopy, landed, map and lock actions to callbacks,
 * with stop gated behind a confirmation dialog. LiveStatusStrip shows phase, GPS quality, battery
 * and clock. liveTiles turns the state into a phase-specific list of InfoTile values, and InfoGrid
 * lays that list out two per row.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.theme.LocalStatusColors
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Full-screen lock overlay that swallows all input. Holding the ring
 * unlocks; the gesture is a press-and-hold, not a swipe.
 */
@Composable
fun JumpLockOverlay(onUnlock: () -> Unit) {
    // Hold progress from 0 to 1. It is remembered so it survives recomposition, and the Canvas
    // reads it to size the arc sweep.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val accent = MaterialTheme.colorScheme.secondary

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // swallow all input below us so drags don't reach lower layers
                awaitPointerEventScope {
                    // Pointers whose press was taken by the unlock ring are left alone so the hold
                    // is not cancelled by movement.
                    val heldByRing = mutableSetOf<PointerId>()
                    // This loop never exits. The box keeps consuming every other pointer change for
                    // as long as the overlay is composed, so nothing underneath sees a tap or drag.
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach {
                            // In the main pass Compose offers each change to children before this
                            // parent box, so a down that is already consumed here was taken by the
                            // ring's tap detector.
                            if (it.changedToDownIgnoreConsumed() && it.isConsumed) heldByRing += it.id
                            if (it.id in heldByRing) {
                                // The id is dropped on release so the set only holds pointers that
                                // are still pressed, and a reused id is consumed normally next
                                // time.
                                if (it.changedToUpIgnoreConsumed()) heldByRing -= it.id
                            } else {
                                // Consuming every other change stops taps and drags from reaching
                                // anything drawn beneath the overlay.
                                it.consume()
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier.padding(bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .semantics { contentDescription = "Hold to unlock controls" }
                    .background(Color(0xCC1B1B1B), CircleShape)
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onPress = {
                                // fill the ring while held; unlock once it is full
                                scope.launch {
                                    // The fill takes 2000 ms, and onUnlock runs only if this
                                    // animation finishes. Releasing early interrupts animateTo
                                    // through stop() or the reverse animation, so this coroutine
                                    // ends before reaching onUnlock.
                                    progress.animateTo(1f, tween(2000))
                                    onUnlock()
                                }
                                tryAwaitRelease()
                                scope.launch {
                                    // Stopping first ends the forward fill, so the ring drains
                                    // back to empty in 180 ms instead of finishing.
                                    progress.stop()
                                    progress.animateTo(0f, tween(180))
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The 8 px inset keeps the 10 px stroke, centred on the arc path, inside the 110
                // dp bounds. The progress arc starts at -90°, the top, and sweeps clockwise by 360
                // × progress; for example, progress 0.5 draws the right half of the ring.
                Canvas(Modifier.size(110.dp)) {
                    // track
                    drawArc(
                        color = Color(0x33FFFFFF),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(8f, 8f),
                        size = Size(size.width - 16f, size.height - 16f),
                        style = Stroke(width = 10f),
                    )
                    // progress
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 360f * progress.value,
                        useCenter = false,
                        topLeft = Offset(8f, 8f),
                        size = Size(size.width - 16f, size.height - 16f),
                        style = Stroke(width = 10f, cap = StrokeCap.Round),
                    )
                }
                // Stacked over the Canvas by the enclosing Box, so the label sits in the centre of
                // the ring.
                Text(
                    "🔒\nHOLD",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            Text("Hold to unlock", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Control bar: Stop, Canopy / Landed, map toggle and Lock. Buttons grow to
 *  fill a width; stop button is the full-width primary action. */
@Composable
fun LiveControlBar(
    live: LiveJumpState,
    onStop: () -> Unit,
    onCanopy: () -> Unit,
    onLanded: () -> Unit,
    onLock: () -> Unit,
    mapShown: Boolean,
    onToggleMap: () -> Unit,
) {
    // The big button only opens this dialog; onStop is reached only from the dialog's confirm
    // button.
    var showStopDialog by remember { mutableStateOf(false) }
    // Saving is offered once an exit time exists or the phase is CANOPY. For example, CLIMB with
    // no exit time gives "STOP & DISCARD". The label is shared by the button, the dialog title and
    // the confirm button.
    val canSave = live.exitTimeMillis != null || live.phase == JumpPhase.CANOPY
    val stopWhatLabel = if (canSave) "END & SAVE" else "STOP & DISCARD"
    val noGo = LocalStatusColors.current.noGo

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xEE111111), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Full-width big stop button; asks for confirmation before stopping
        Button(
            onClick = { showStopDialog = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
            colors = ButtonDefaults.buttonColors(containerColor = noGo),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(
                "■ $stopWhatLabel",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Canopy open appears only in CLIMB, FREEFALL and GROUND. In any other phase the
            // Landed button's weight lets it fill the whole row.
            if (live.phase == JumpPhase.CLIMB || live.phase == JumpPhase.FREEFALL
                || live.phase == JumpPhase.GROUND) {
                OutlinedButton(
                    onClick = onCanopy,
                    Modifier.weight(1f).heightIn(min = 52.dp),
                ) {
                    Text("Canopy open", maxLines = 1)
                }
            }
            OutlinedButton(
                onClick = onLanded,
                Modifier.weight(1f).heightIn(min = 52.dp),
            ) {
                Text("Landed", maxLines = 1)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onToggleMap,
                Modifier.weight(1f).heightIn(min = 52.dp),
            ) {
                Text(if (mapShown) "Hide map" else "Show map", color = Color.White)
            }
            OutlinedButton(
                onClick = onLock,
                Modifier.weight(1f).heightIn(min = 52.dp),
            ) {
                Text("Lock", maxLines = 1)
            }
        }
    }

    // Dismissing or cancelling only clears the flag. Confirming clears it before calling onStop,
    // so the dialog does not reopen if the caller keeps this bar composed.
    if (showStopDialog) {
        AlertDialog(
            onDismissRequest = { showStopDialog = false },
            title = { Text(stopWhatLabel) },
            text = {
                Text(
                    if (canSave) "End the jump now and save what was recorded to your logbook?"
                    else "Stop tracking and discard this session? Nothing will be logged.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showStopDialog = false
                        onStop()
                    },
                ) {
                    Text(stopWhatLabel, color = noGo, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showStopDialog = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Phase label takes the leftover width via weight, then GPS, battery and clock follow at their
 * natural widths.
 */
@Composable
fun LiveStatusStrip(live: LiveJumpState) {
    val colors = LocalStatusColors.current
    // No fix is noGo. A fix with unknown accuracy counts as 99 m and so gets caution, as does
    // anything over 25 m; for example 30 m is caution and 12 m is go.
    val gpsColor = when {
        !live.hasGpsFix -> colors.noGo
        (live.gpsAccuracyM ?: 99f) > 25f -> colors.caution
        else -> colors.go
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            live.phase.label.uppercase(),
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.titleLarge,
        )
        // Reads like "GPS 7/12 ±8m", with the accuracy part omitted when it is null.
        val gpsLabel = if (live.hasGpsFix)
            "GPS ${live.satellitesUsed}/${live.satellitesInView}" +
                (live.gpsAccuracyM?.let { " ±${it.roundToInt()}m" } ?: "")
        else "GPS searching"
        Text(gpsLabel, color = gpsColor, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.size(10.dp))
        // A negative percentage hides the battery readout entirely, and values below 20 switch it
        // to the caution colour.
        if (live.batteryPct >= 0) {
            Text(
                "🔋${live.batteryPct}%",
                color = if (live.batteryPct < 20) colors.caution else Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.size(10.dp))
        // The time is formatted when the strip composes, so it only advances when the strip
        // recomposes.
        Text(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Build the info-grid tiles for the current phase. */
fun liveTiles(live: LiveJumpState, u: UnitPrefs, now: Long = System.currentTimeMillis()): List<InfoTile> {
    // Positive means climbing. Multiplying by 196.85 converts m/s to ft/min: -2.5 gives "-2.5 m/s
    // · -492 ft/min", and the %+,d format adds a sign and grouping such as +1,969.
    val vs = live.verticalSpeedMps
    val vsTxt = String.format("%+.1f", vs) + " m/s · " +
            String.format("%+,d", (vs * 196.85).roundToInt()) + " ft/min"
    // Both wind values give "045° <speed>" with the direction zero-padded to three digits. A speed
    // with no direction shows "calm", and no speed shows "—".
    val windTxt = when {
        live.windKt != null && live.windDirDeg != null ->
            String.format("%03d° %s", live.windDirDeg, Units.speedFromKnots(live.windKt.toDouble(), u))
        live.windKt != null -> "calm"
        else -> "—"
    }
    // Distance followed by a compass point. When the bearing is null the text keeps a trailing
    // space after the distance.
    val targetTxt = live.targetDistanceM?.let {
        val d = Units.distance(it, u)
        val bearing = live.targetBearingDeg?.let { b -> Units.compass(b) }.orEmpty()
        "$d $bearing"
    } ?: "—"
    // Altitude above mean sea level in the user's units, or "—" when the state has none.
    val altMslTxt = live.mslM?.let { Units.altitudeFromMeters(it, u) } ?: "—"
    // Forecast air temperature, not a live reading; hence the "(fcst)" label.
    val tempAirTxt = Units.temperature(live.temperatureC, u)
    // Heading as numeric bearing plus compass point; "—" when unavailable.
    val headingTxt = live.headingDeg?.let {
        Units.bearing(it) + " " + Units.compass(it)
    } ?: "—"
    // Whole seconds since tracking began, truncated by integer division; for example, 125,900 ms
    // gives 125.
    val sinceLaunch = ((now - live.startedAt) / 1000).toInt()

    // Each branch yields eight tiles, so InfoGrid always draws four full rows. The else branch
    // covers CLIMB, GROUND and every other phase, showing the signed climb text and the tracking
    // time.
    return when (live.phase) {
        JumpPhase.FREEFALL -> {
            // Direction is dropped for freefall speed, and 3.6 converts m/s to km/h; for example,
            // -53.4 gives "53 m/s · 192 km/h".
            val speedTxt = "${abs(vs).roundToInt()} m/s · ${(abs(vs) * 3.6).roundToInt()} km/h"
            // Freefall time is computed by the state from the same now, so it stays consistent
            // with sinceLaunch.
            val ffTxt = Units.duration(live.freefallSeconds(now))
            // Seconds until opening altitude; "—" when unknown.
            val tToDeployTxt = live.secondsToDeploy?.let { "$it s" } ?: "—"
            listOf(
                InfoTile("Vertical speed", speedTxt, highlight = true),
                InfoTile("Freefall time", ffTxt),
                InfoTile("To opening alt.", tToDeployTxt, highlight = true),
                InfoTile("Ground speed", Units.speedFromMps(live.groundSpeedMps, u)),
                InfoTile("Heading", headingTxt),
                InfoTile("Wind here (fcst)", windTxt),
                InfoTile("MSL", altMslTxt),
                InfoTile("Air temp (fcst)", tempAirTxt),
            )
        }
        JumpPhase.CANOPY -> {
            // Sink rate shown as a positive magnitude with one decimal, so -5.23 reads "5.2 m/s".
            val descentTxt = String.format("%.1f", abs(vs)) + " m/s"
            // Formatted as "2.4 : 1" when the state provides a ratio, otherwise "—".
            val glideTxt = live.glideRatio?.let { String.format("%.1f : 1", it) } ?: "—"
            // Remaining seconds are rendered through the same duration formatter as freefall time.
            val tToGroundTxt = live.secondsToGround?.let { Units.duration(it) } ?: "—"
            listOf(
                InfoTile("Descent", descentTxt, highlight = true),
                InfoTile("Ground speed", Units.speedFromMps(live.groundSpeedMps, u)),
                InfoTile("Glide (ground)", glideTxt),
                InfoTile("Time to ground", tToGroundTxt),
                InfoTile("Heading", headingTxt),
                InfoTile("Wind here (fcst)", windTxt),
                InfoTile("Target", targetTxt, highlight = true),
                InfoTile("Freefall was", Units.duration(live.freefallSeconds(now))),
            )
        }
        else -> listOf(
            InfoTile("Climb rate", vsTxt, highlight = true),
            InfoTile("MSL", altMslTxt),
            InfoTile("Ground speed", Units.speedFromMps(live.groundSpeedMps, u)),
            InfoTile("Heading", headingTxt),
            InfoTile("DZ / target", targetTxt),
            InfoTile("Wind here (fcst)", windTxt),
            InfoTile("Air temp (fcst)", tempAirTxt),
            InfoTile("Tracking for", Units.duration(sinceLaunch)),
        )
    }
}

@Composable
fun InfoGrid(tiles: List<InfoTile>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Pairs tiles into rows; an odd count leaves a final row holding one tile.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each tile gets equal weight, so a pair splits the row width in half.
                row.forEach { t ->
                    Column(
                        Modifier
                            .weight(1f)
                            .border(
                                1.dp,
                                if (t.highlight) MaterialTheme.colorScheme.secondary
                                else Color(0x33FFFFFF),
                                RoundedCornerShape(12.dp),
                            )
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            t.label.uppercase(),
                            color = Color.Gray,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Limited to one line, so long values are cut off rather than making a
                        // tile taller than its neighbour.
                        Text(
                            t.value,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                        )
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f)) // keep column widths equal
            }
        }
    }
}

/**
 * Sets a fixed 48 dp height through height(), not a lower bound.
 */
private fun Modifier.minHeight() = this.height(48.dp)
