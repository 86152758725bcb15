/*
 * Gives the jump detail screen a scrubbable track replay and a way to capture and show a
 * handwritten signature. ReplaySection keeps one index into the recorded track, moved by a 100 ms
 * timer or by the slider. That index drives the map's trail, its position marker, the camera (only
 * during playback) and the flight-data readout. SignatureDialog gathers finger strokes as Compose
 * offsets and, on Save, redraws them onto a white bitmap the size of the pad, then passes it to
 * onSave with the trimmed name and licence. SignatureView decodes a stored image from disk on the
 * IO dispatcher and shows it under the signer line.
 */
package com.peldafen.sora.ui.log

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** Time-synced replay: scrub the track and see the position and flight data at that moment. */
@Composable
fun ReplaySection(track: List<TrackPointEntity>, target: GeoPoint?, settings: Settings) {
    // With fewer than two points the replay shows nothing: the trail line and the slider range
    // 0..lastIndex both need at least two samples.
    if (track.size < 2) return
    val units = settings.units
    // The index is remembered per track list, so passing a different track rewinds the replay to
    // its first point.
    var index by remember(track) { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    // The exit time is the first FREEFALL sample's time, or else the first CANOPY sample's time;
    // with neither, it stays null and the readout leaves the exit part empty.
    val exitMillis = track.firstOrNull { it.phase == "FREEFALL" }?.timeMillis
        ?: track.firstOrNull { it.phase == "CANOPY" }?.timeMillis

    // The effect restarts whenever playing flips. It advances one sample per 100 ms, so replay
    // speed follows the sample count, not recorded time. At the last index it sets playing to
    // false, which cancels this loop.
    LaunchedEffect(playing) {
        while (playing) {
            delay(100)
            if (index >= track.lastIndex) playing = false else index++
        }
    }

    // The index is clamped into the track's range before it is read.
    val current = track[index.coerceIn(0, track.lastIndex)]
    val currentPoint = GeoPoint(current.latitude, current.longitude)
    val trackPoints = remember(track) { track.map { GeoPoint(it.latitude, it.longitude) } }
    val mapController = remember { ParaMapController() }
    val style by rememberMapStyle(settings)

    // The camera follows the marker, without animation, only while playing; when paused or
    // scrubbing, the user's pan and zoom are left alone.
    LaunchedEffect(index, playing) {
        if (playing) mapController.moveTo(currentPoint, animate = false)
    }
    // Each time a style loads or its uri changes, the view is refit to the whole track.
    LaunchedEffect(style?.uri) {
        if (style != null) mapController.fit(trackPoints)
    }

    // The trail holds points 0..index. At index 0 it has a single point, so the first two points
    // stand in to keep the line valid. The orange full track is listed before the cyan trail.
    val groups = remember(index, trackPoints, target) {
        val trail = trackPoints.take(index + 1)
        mapOf(
            MapStyleBuilder.Group.TRACKS to GeoJson.collection(listOf(
                GeoJson.line(trackPoints, mapOf("color" to "#FF8A00", "width" to 4)),
                GeoJson.line(if (trail.size >= 2) trail else trackPoints.take(2),
                    mapOf("color" to "#00E5FF", "width" to 5)),
            )),
            MapStyleBuilder.Group.MARKERS to GeoJson.collection(listOfNotNull(
                GeoJson.point(currentPoint, mapOf("color" to "#00E5FF", "radius" to 8)),
                target?.let { GeoJson.point(it, mapOf("color" to "#FF8A00", "radius" to 7, "label" to "Target")) },
            )),
        )
    }

    // initialCenter takes the current point only as a starting view; later moves go through the
    // controller.
    ParaMap(
        styleUri = style?.uri,
        controller = mapController,
        groups = groups,
        initialCenter = currentPoint,
        initialZoom = 14.0,
        modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(12.dp)),
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Pressing play at the final point first rewinds to 0, so replay restarts instead of
        // stopping at once.
        IconButton(onClick = {
            if (index >= track.lastIndex) index = 0
            playing = !playing
        }) {
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause replay" else "Play replay",
            )
        }
        // Dragging stops playback. The float value is truncated, so 12.7 selects point 12.
        Slider(
            value = index.toFloat(),
            onValueChange = {
                playing = false
                index = it.toInt()
            },
            valueRange = 0f..track.lastIndex.toFloat(),
            modifier = Modifier.weight(1f),
        )
    }

    // A stored phase name is shown as its JumpPhase label; a name with no match is shown as
    // stored.
    val phase = JumpPhase.entries.firstOrNull { it.name == current.phase }?.label ?: current.phase
    // Seconds since exit use integer division, which truncates toward zero: 2500 ms gives 2 and
    // -1500 ms gives -1. Non-negative values get a "+" prefix.
    val sinceExit = exitMillis?.let { (current.timeMillis - it) / 1000 }
    val exitText = if (sinceExit != null) {
        "exit ${if (sinceExit >= 0) "+" else ""}${sinceExit}s"
    } else {
        ""
    }
    val agl = Units.altitudeFromMeters(current.aglM, units)
    // Only descent is shown: climbing speeds are clamped to 0. For example, -52.4 m/s reads "52"
    // and +3 m/s reads "0". This figure is always in m/s, whatever the units setting.
    val vs = "%.0f".format(abs(current.verticalSpeedMps.coerceAtMost(0.0)))
    Text(
        "$phase · $exitText · $agl AGL · ↓$vs m/s · ${Units.speedFromMps(current.groundSpeedMps, units)}",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Digital signature: name/licence fields plus a finger-drawn signature pad, saved as a bitmap. */
@Composable
fun SignatureDialog(
    initialName: String,
    initialLicence: String,
    onDismiss: () -> Unit,
    onSave: (Bitmap, String, String) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var licence by remember { mutableStateOf(initialLicence) }
    // current holds the stroke being drawn; strokes holds finished strokes as copied lists, so
    // clearing current doesn't affect them.
    val current = remember { mutableStateListOf<Offset>() }
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The pad size starts at 1×1 and is replaced from the draw scope, so the saved bitmap has the
    // pad's pixel size and the stroke offsets map one-to-one.
    var canvasSize by remember { mutableStateOf(Size(1f, 1f)) }

    // Save is enabled only with a non-blank name and at least one finished stroke; a stroke still
    // being dragged is neither counted nor saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    // Redraw the finished strokes onto a white bitmap of the pad's size
                    val bmp = Bitmap.createBitmap(
                        canvasSize.width.toInt().coerceAtLeast(1),
                        canvasSize.height.toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    )
                    val canvas = AndroidCanvas(bmp)
                    canvas.drawColor(android.graphics.Color.WHITE)
                    val paint = Paint().apply {
                        // The stroke width of 5 px and round caps match the on-screen drawing, so
                        // the saved image looks like the pad.
                        color = android.graphics.Color.BLACK; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; isAntiAlias = true
                    }
                    strokes.forEach { stroke ->
                        stroke.zipWithNext().forEach { (a, b) -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
                    }
                    onSave(bmp, name.trim(), licence.trim())
                },
                enabled = name.isNotBlank() && strokes.isNotEmpty(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Sign this jump") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it },
                    label = { Text("Print name") }, singleLine = true)
                OutlinedTextField(value = licence, onValueChange = { licence = it },
                    label = { Text("Licence / legitimation no. (optional)") }, singleLine = true)
                Text("Sign below", style = MaterialTheme.typography.labelMedium)
                Box(
                    modifier = Modifier.fillMaxWidth().height(160.dp)
                        .background(Color.White, RoundedCornerShape(8.dp)),
                ) {
                    Canvas(
                        modifier = Modifier.fillMaxWidth().height(160.dp)
                            .pointerInput(Unit) {
                                // Each drag starts a fresh stroke and, when it ends, copies the
                                // stroke into strokes.
                                detectDragGestures(
                                    onDragStart = { pos -> current.clear(); current.add(pos) },
                                    onDrag = { change, _ -> current.add(change.position) },
                                    onDragEnd = { strokes.add(current.toList()); current.clear() },
                                )
                            },
                    ) {
                        // Recording size here keeps canvasSize current after layout. The
                        // in-progress stroke is drawn after the finished ones; a stroke with one
                        // point has no segment pairs and draws nothing.
                        canvasSize = size
                        (strokes + listOf(current.toList())).forEach { stroke ->
                            stroke.zipWithNext().forEach { (a, b) ->
                                drawLine(Color.Black, a, b, strokeWidth = 5f, cap = StrokeCap.Round)
                            }
                        }
                    }
                }
                // Clear empties both lists, which also disables Save.
                TextButton(onClick = { strokes.clear(); current.clear() }) { Text("Clear") }
            }
        },
    )
}

/** Shows a saved signature: the handwritten image plus the typed name/licence. */
@Composable
fun SignatureView(jump: JumpEntity) {
    // Without a signature path nothing is shown at all, not even the signer line.
    val path = jump.signaturePath ?: return
    // The decode reruns when the path changes. runCatching turns any failure into null, and a null
    // bitmap simply leaves the image out.
    val bitmap by produceState<Bitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { runCatching { BitmapFactory.decodeFile(path) }.getOrNull() }
    }
    // The licence is appended with a separator only when it is non-blank, e.g. "Signed by A · 123"
    // versus "Signed by A".
    val licence = jump.signatureLicence?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
    Text("Signed by ${jump.signatureName ?: ""}$licence", fontWeight = FontWeight.SemiBold)
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Signature",
            modifier = Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit,
        )
    }
}
