/*
 * Shows two full-screen dialogs and the helpers they share. The GNSS dialog collects position and
 * satellite status while it is on screen, then draws a fix summary, a sensors card, a sky plot and
 * signal bars. The picture dialog pairs two points, each marked both on a picture and on a live
 * map, with `pending` selecting which pair the touches edit. It converts the picture pins from box
 * pixels to bitmap pixels and computes the picture's corners from the two pairs. While the corners
 * are known it previews the picture on the map, and "Done" asks for a name before the corners go
 * to `onSave`.
 */
package com.peldafen.sora.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldafen.sora.AppContainer
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.geo.ImageCalibration
import com.peldafen.sora.core.maps.BuiltStyle
import com.peldafen.sora.core.sensors.GnssHealthData
import com.peldafen.sora.core.sensors.HeadingProvider
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.sensors.StepTracker
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.mapcore.ImageOverlay
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import com.peldafen.sora.ui.places.NameDialog
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- Constellation colours -------------------------------------------------------------
private val CONSTELLATION_COLORS = mapOf(
    "GPS"     to Color(0xFF2962FF),
    "Galileo" to Color(0xFF00B8D4),
    "GLONASS" to Color(0xFFFF3B30),
    "BeiDou"  to Color(0xFFFF8A00),
    "QZSS"    to Color(0xFFAA00FF),
    "NavIC"   to Color(0xFF34C759),
    "SBAS"    to Color(0xFF795548),
)

// --- GNSS diagnostics dialog ----------------------------------------------------------

/**
 * Full-screen GNSS status dialog.
 *
 * Uses a plain [Dialog] with a full-size [Surface]. Sources are collected with
 * `produceState` off `locationRepository.positionFlow()` and
 * `locationRepository.gnssStatusFlow()`, so they are only collected while this
 * composable is in composition.
 */
@Composable
fun GnssDialog(settings: Settings, onDismiss: () -> Unit) {
    // The container comes from the current context, so both flows below come from the same
    // location repository.
    val appContainer = LocalContext.current.appContainer
    // Starts as `GnssHealthData.EMPTY` so the summary can show counts before the first status
    // arrives.
    val gnssState = produceState(GnssHealthData.EMPTY) {
        appContainer.sensors.locationRepository.gnssStatusFlow().collect { value = it }
    }
    // Null until the first position arrives; the summary treats null the same as a position
    // without a fix.
    val posState = produceState<PositionData?>(null) {
        appContainer.sensors.locationRepository.positionFlow().collect { value = it }
    }
    
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            // no background specified, uses the theme surface colour
        ) {
            // Both sources are handed down as `State` objects rather than values, so reading them
            // inside `GnssSummary` limits recomposition to that content.
            GnssSummary(posState, gnssState, settings, onDismiss)
        }
    }
}

// Scrollable content of the GNSS dialog: fix summary, sensor readings, sky plot and satellite list.
@Composable
private fun GnssSummary(
    positionState: State<PositionData?>,
    healthState: State<GnssHealthData>,
    settings: Settings,
    onClose: () -> Unit,
) {
    val pos = positionState.value
    val health by healthState
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("GPS & sensors", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClose) {
                Icon(Icons.Default.Close, "Close")
            }
        }

        // Turns the quality enum name into readable text, so a name like `A_B` shows as "a b".
        val quality = health.quality.name.lowercase().replace('_', ' ')
        // The average is added only when it is positive; for example, 32.4 gives " · 32 dB-Hz
        // avg", and 0 gives nothing.
        val snr = if (health.averageSnrDbHz > 0) " · %.0f dB-Hz avg".format(health.averageSnrDbHz) else ""
        Text(
            "${health.satellitesUsedInFix} used / ${health.satellitesInView} in view · $quality$snr",
            fontWeight = FontWeight.SemiBold,
        )

        // Coordinates and accuracy are shown only with a real fix; otherwise a hint replaces them.
        if (pos == null || !pos.hasFix) {
            Text(
                "Waiting for a fix — go outside with a clear view of the sky.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            val p = pos
            Text(Coordinates.format(GeoPoint(p.latitude, p.longitude), CoordFormat.of(settings.coordFormat)))
            // `listOfNotNull` drops a missing horizontal or vertical accuracy, so the " · "
            // separators never surround an empty item.
            val detail = listOfNotNull(
                p.accuracyM?.let { "±${Units.distance(it.toDouble(), settings.units)} horizontal" },
                p.verticalAccuracyM?.let { "±${Units.distance(it.toDouble(), settings.units)} vertical" },
                "${Units.altitudeFromMeters(p.altitudeMslMeters, settings.units)} MSL",
                Units.speedFromMps(p.groundSpeedMps.toDouble(), settings.units),
            ).joinToString(" · ")
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }

        // Receives the possibly null position; the sensors card turns the GPS-based calibration on
        // or off depending on it.
        SensorsBoard(settings, pos)

        Text("Satellites", style = MaterialTheme.typography.titleMedium)

        SkyPlot(health.satellites, Modifier.fillMaxWidth().height(300.dp))

        // Constellation legend with colour swatches + counts
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Walks the colour map in its declared order, so the legend always lists
            // constellations in that fixed order. A constellation missing from the map gets no
            // legend entry, although its bars and markers still appear in gray.
            val present = LinkedHashMap<String, Color>()
            for ((k, v) in CONSTELLATION_COLORS) {
                if (health.satellites.any { it.constellation == k }) present[k] = v
            }
            present.forEach { (label, color) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(color))
                    // The count repeats the match used to pick the entry, so it is always at least
                    // 1.
                    Text(" $label ${health.satellites.count { it.constellation == label }}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Per-satellite C/N₀ bars
        health.satellites.sortedByDescending { it.cn0DbHz }.forEach { sat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${sat.constellation} ${sat.svid}",
                    modifier = Modifier.width(110.dp),
                    fontWeight = if (sat.usedInFix) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box(Modifier.weight(1f).height(10.dp), contentAlignment = Alignment.TopStart) {
                    // Scales signal strength so that 50 dB-Hz fills the bar. For example, 25 gives
                    // 0.5 and 60 is clamped to 1. Zero is clamped to 0.02, so a weak satellite
                    // still shows a sliver.
                    val frac = (sat.cn0DbHz / 50f).coerceIn(0.02f, 1f)
                    // Satellites not used in the fix are drawn at 40% opacity, matching their
                    // normal-weight label.
                    val alpha = if (sat.usedInFix) 1f else 0.4f
                    val base = CONSTELLATION_COLORS[sat.constellation] ?: Color.Gray
                    Box(Modifier.fillMaxWidth(frac).height(10.dp).background(base.copy(alpha = alpha)))
                }
                // Shows C/N₀ rounded to whole dB-Hz in a fixed-width column, so the bars line up.
                Text(" %.0f".format(sat.cn0DbHz), modifier = Modifier.width(36.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// The sensors board: pressure, compass and step readings, plus small helpers
// that read and write the board's state holders.
@Composable
private fun SensorsBoard(settings: Settings, data: PositionData?) {
    val context = LocalContext.current
    val container: AppContainer = context.appContainer
    val units = settings.units
    // This scope lives as long as the card, so a "Read from map" job started from it is cancelled
    // when the card leaves composition.
    val scope = rememberCoroutineScope()

    // Stays at 0 when the device has no pressure sensor.
    val pressureHpa = produceState(initialValue = 0f) {
        if (container.sensors.hasPressureSensor()) {
            container.sensors.pressureRepository.pressureFlow().collect { value = it }
        }
    }
    // A null offset means no manual calibration is set; a value is added to the pressure altitude
    // to give the calibrated altitude.
    val baroOffset = container.baroOffset.collectAsState()
    // Provider and tracker are remembered, so each is created once per time the card enters
    // composition, not on every recomposition.
    val headingProvider = remember { HeadingProvider(context) }
    // -1 is shown as "starting…" until the first heading delivers an accuracy value.
    val compassAccuracy = produceState(initialValue = -1) {
        headingProvider.headings().collect { value = it.accuracy }
    }
    val stepTracker = remember { StepTracker(context) }
    // Passed as `calibrateDialogOpen`, so it holds whether the altitude-entry dialog is open.
    val ridgeRunning = remember { mutableStateOf(false) }
    // Passed as `calibrationMessage`; it holds the last calibration result text shown under the
    // readings, and null shows nothing.
    val ridgelineStatus = remember { mutableStateOf<String?>(null) }

    SectionCard("Sensors") {
        // Argument order must match the parameter list of `sensorsBoardSection`, where these
        // holders take the names `calibrationMessage`, `calibrateDialogOpen` and `accuracy`.
        sensorsBoardSection(container, units, headingProvider, stepTracker, pressureHpa, baroOffset, data, scope, ridgelineStatus, ridgeRunning, compassAccuracy)
    }
}

private fun MutableState<Boolean>.readToggle(): Boolean = this.value
private fun MutableState<Boolean>.writeToggle(value: Boolean) { this.value = value }
private fun MutableState<String?>.readText(): String? = this.value

// Body of the sensors card on the map: barometer, compass and step readings
// and the altitude calibration controls.
@Composable
fun ColumnScope.sensorsBoardSection(
    container: AppContainer,
    prefs: UnitPrefs,
    provider: HeadingProvider,
    tracker: StepTracker,
    pressure: State<Float>,
    baroOffsetState: State<Double?>,
    data: PositionData?,
    scope: CoroutineScope,
    calibrationMessage: MutableState<String?>,
    calibrateDialogOpen: MutableState<Boolean>,
    accuracy: State<Int>,
) {
    if (container.sensors.hasPressureSensor()) {
        val hpa = pressure.sensorFloat()
        // Converts pressure to an ISA altitude only for a positive reading; otherwise it stays
        // null, which disables every calibration button.
        val pressureAlt = if (hpa > 0f) PressureCalculations.isaAltitudeMeters(hpa.toDouble()) else null
        Text(
            "Barometer: " + if (hpa > 0f) "%.1f hPa".format(hpa) else "starting…",
            fontWeight = FontWeight.SemiBold,
        )
        // When an offset is set, it shows both raw and calibrated altitude. For example, a
        // pressure altitude of 1150 m with a +50 m offset shows "calibrated 1200 m". Otherwise the
        // second item reads "auto-calibrated while recording".
        Text(
            listOfNotNull(
                pressureAlt?.let { "Pressure altitude ${Units.altitudeFromMeters(it, prefs)}" },
                if (pressureAlt != null && baroOffsetState.sensorDouble() != null)
                    "calibrated ${Units.altitudeFromMeters(pressureAlt + baroOffsetState.sensorDouble()!!, prefs)}"
                else "auto-calibrated while recording",
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Captured once per composition, so the click handlers below use the altitude that was
            // shown when they were built.
            val readout = pressureAlt
            // The offset is chosen so pressure altitude plus offset equals the GPS MSL altitude;
            // for example, GPS 1200 m and pressure 1150 m give +50 m. The `enabled` check ensures
            // that `data` and `readout` are set for this composition.
            OutlinedButton(
                enabled = readout != null && data != null && data.hasFix,
                onClick = {
                    container.baroOffset.value = data!!.altitudeMslMeters - readout!!
                    calibrationMessage.setSensorText("Calibrated to GPS")
                },
            ) { Text("Calibrate to GPS") }
            OutlinedButton(
                enabled = readout != null && data != null && data.hasFix,
                onClick = {
                    val here = GeoPoint(data!!.latitude, data.longitude)
                    scope.launch {
                        // Needs a position with a fix and a pressure altitude, as the `enabled`
                        // check requires; the helper receives the message holder so it can report
                        // its result.
                        SensorsBoardElevationCalibration(container, readout, here, calibrationMessage)()
                    }
                },
            ) { Text("Read from map") }
            OutlinedButton(
                enabled = readout != null,
                onClick = { calibrateDialogOpen.writeToggle(true) },
            ) { Text("Enter altitude") }
            // "Auto" appears only while a manual offset exists; clearing it back to null hands
            // altitude back to automatic calibration.
            if (baroOffsetState.sensorDouble() != null) {
                TextButton(onClick = {
                    container.baroOffset.value = null
                    calibrationMessage.setSensorText("Automatic calibration")
                }) { Text("Auto") }
            }
        }
        // The dialog also needs a known pressure altitude, because the typed value is turned into
        // an offset from it.
        if (calibrateDialogOpen.readToggle() && pressureAlt != null) {
            // The dialog asks in the user's altitude unit; anything other than feet is treated as
            // metres.
            val unitLabel = if (prefs.altitude == AltitudeUnit.FEET) "ft" else "m"
            NameDialog(
                title = "Altitude here ($unitLabel MSL)",
                initial = "",
                label = "Altitude",
                confirm = "Calibrate",
                onDismiss = { calibrateDialogOpen.writeToggle(false) },
                onSave = { typed ->
                    calibrateDialogOpen.writeToggle(false)
                    val value = typed.replace(",", ".").toDoubleOrNull()
                    if (value == null) {
                        // The dialog has already closed above, so bad input closes it and only
                        // leaves this message.
                        calibrationMessage.setSensorText("Not a number")
                    } else {
                        // Feet are converted back to metres before the offset is computed; for
                        // example, 3280.84 ft gives 1000 m. Input like "1,5" was already turned
                        // into "1.5" above.
                        val meters = if (prefs.altitude == AltitudeUnit.FEET) value / 3.28084 else value
                        container.baroOffset.value = meters - pressureAlt
                        calibrationMessage.setSensorText("Calibrated to ${Units.altitudeFromMeters(meters, prefs)}")
                    }
                },
            )
        }
    } else {
        Text(
            "Barometer: none on this phone — heights come from the terrain map and smoothed GPS.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        "Compass: " + when {
            !provider.available -> "none on this phone"
            accuracy.sensorInt() >= 3 -> "accuracy high"
            accuracy.sensorInt() == 2 -> "accuracy medium"
            accuracy.sensorInt() >= 0 -> "accuracy low — wave the phone in a figure-8"
            else -> "starting…"
        },
        style = MaterialTheme.typography.bodyMedium,
    )
    // The permission hint is added only when a step sensor exists but the permission is missing.
    Text(
        "Steps: ${tracker.source().label}" + if (tracker.hasStepSensor && !tracker.hasPermission())
            " (allow “Physical activity” for the low-power counter)" else "",
        style = MaterialTheme.typography.bodyMedium,
    )
    // The message stays on screen until another calibration action replaces it.
    calibrationMessage.readText()?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}

// Draws the sky plot: the elevation rings, the cardinal axes and one marker per
// satellite, coloured by constellation, and describes the plot for accessibility.
@Composable
private fun SkyPlot(
    sats: List<GnssHealthData.SatelliteInfo>,
    modifier: Modifier
) {
    // Read outside the Canvas, because `MaterialTheme` can only be read in composition, not in the
    // draw lambda.
    val outlineColor = MaterialTheme.colorScheme.outline

    Canvas(modifier = modifier.semantics {
        contentDescription = "Sky plot of ${sats.size} satellites"
    }) {
        // Fits the plot into the smaller side and leaves 8 px inside the edge.
        val radius = size.minDimension / 2f - 8f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)

        // Elevation rings (0°, 30°, 60°)
        for (ratio in listOf(1f, 2f / 3f, 1f / 3f)) {
            drawCircle(outlineColor, radius * ratio, center, style = Stroke(width = 1.5f))
        }
        // Cardinal axes
        drawLine(outlineColor, Offset(cx, cy - radius), Offset(cx, cy + radius), strokeWidth = 1f)
        drawLine(outlineColor, Offset(cx - radius, cy), Offset(cx + radius, cy), strokeWidth = 1f)

        sats.forEach { sat ->
            val elev = sat.elevationDeg.coerceIn(0f, 90f)
            // Zenith maps to the centre and the horizon to the outer ring; for example, 30° gives
            // 2/3 of the radius. Elevation is clamped, so satellites below the horizon sit on the
            // rim.
            val r = (90f - elev) * radius / 90f
            val theta = Math.toRadians(sat.azimuthDeg.toDouble())
            // North is up and east is right, because azimuth uses sin for x and minus cos for y.
            // For example, azimuth 90° gives (cx + r, cy), and 0° gives (cx, cy − r).
            val x = cx + sin(theta).toFloat() * r
            val y = cy - r * cos(theta).toFloat()
            val color = CONSTELLATION_COLORS[sat.constellation] ?: Color.Gray
            // Used satellites are filled dots; the others are outlined rings of about the same
            // size.
            if (sat.usedInFix) {
                drawCircle(color, 9f, Offset(x, y))
            } else {
                drawCircle(color, 8f, Offset(x, y), style = Stroke(3f))
            }
        }
    }
}

/**
 * Marks two pairs of points, each with one pin on the picture and one on the map. `pending`
 * selects the pair being edited: 0 for A and 1 for B. After both pairs are complete, "Done" asks
 * for a name and passes the corners to `onSave`.
 */
@Composable
fun PictureCalibrationDialog(
    uri: Uri,
    settings: Settings,
    startCenter: GeoPoint?,
    onSave: (String, List<GeoPoint>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on `uri`, so a new picture reloads; decoding runs on the IO dispatcher, and null means
    // the picture is still loading.
    val bitmap by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { PictureCalibrationBitmapLoader(context, uri)() }
    }
    var pending by remember { mutableIntStateOf(0) }
    val offA = remember { mutableStateOf<Offset?>(null) }
    val offB = remember { mutableStateOf<Offset?>(null) }
    val geoA = remember { mutableStateOf<GeoPoint?>(null) }
    val geoB = remember { mutableStateOf<GeoPoint?>(null) }
    var showName by remember { mutableStateOf(false) }
    val controller = remember { ParaMapController() }
    val style by rememberMapStyle(settings)
    // Size of the picture's box: the pins live in its coordinates, the picture is fitted into it.
    var pictureBox by remember { mutableStateOf(IntSize.Zero) }
    // Counts the chart's camera moves, so its pins are drawn again at their new places.
    var cameraMoves by remember { mutableIntStateOf(0) }

    val bmp = bitmap
    val a = offA.value
    val b = offB.value
    val aGeo = geoA.value
    val bGeo = geoB.value
    // All five values must be present before corners exist, so the preview and the name dialog
    // both wait for two complete pairs.
    val corners = if (bmp != null && a != null && b != null && aGeo != null && bGeo != null) {
        // Pins are in box pixels; the control points take bitmap pixels, undoing ContentScale.Fit.
        val scale = min(pictureBox.width.toFloat() / bmp.width, pictureBox.height.toFloat() / bmp.height)
        val x0 = (pictureBox.width - bmp.width * scale) / 2f
        val y0 = (pictureBox.height - bmp.height * scale) / 2f
        ImageCalibration.corners(
            ImageCalibration.ControlPoint(((a.x - x0) / scale).toDouble(), ((a.y - y0) / scale).toDouble(), aGeo),
            ImageCalibration.ControlPoint(((b.x - x0) / scale).toDouble(), ((b.y - y0) / scale).toDouble(), bGeo),
            bmp.width,
            bmp.height,
        )
    } else {
        null
    }

    // Re-runs when the corners, bitmap or style change, so the preview is set again after a style
    // change and cleared while any input is missing. The four corners are passed in list order.
    LaunchedEffect(corners, bmp, style?.uri) {
        controller.setImageOverlays(
            if (corners != null && bmp != null) {
                listOf(ImageOverlay("calib", bmp, corners[0], corners[1], corners[2], corners[3], 0.6f))
            } else {
                emptyList()
            },
        )
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The step counter shows `pending + 1`, so it reads 1/2 while A is edited and
                    // 2/2 for B.
                    Text(
                        text = if (bmp == null) "Loading image…" else "Mark the same point on the image and the chart (${pending + 1}/2)",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // image with control points
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().onSizeChanged { pictureBox = it }) {
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxSize(),
                            )
                            // `target` is A and `currentLocation` is B, so A draws red and B draws
                            // blue.
                            PinsOverlay(
                                target = offA.value,
                                currentLocation = offB.value,
                                modifier = Modifier.fillMaxSize(),
                                onDrag = { sp, dx, dy ->
                                    if (pending == 0) {
                                        // The first drag places the pin where the drag started.
                                        // Later drags move it by the drag amount from wherever
                                        // they begin, so the pin does not jump to the finger. For
                                        // example, a pin at (100, 100) dragged by (10, 0) goes to
                                        // (110, 100).
                                        if (offA.value == null) offA.value = sp
                                        offA.value = Offset(offA.value!!.x + dx, offA.value!!.y + dy)
                                    } else {
                                        if (offB.value == null) offB.value = sp
                                        offB.value = Offset(offB.value!!.x + dx, offB.value!!.y + dy)
                                    }
                                },
                            )
                        }
                    }

                    Spacer(Modifier.width(8.dp))

                    // chart for picking corresponding real-world location
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            // Centres the map on `startCenter` at zoom 10.5 once the first style
                            // is ready; with no start centre, the camera is left as it is.
                            val frame = rememberMapCore(
                                style = style?.uri,
                                controller = controller,
                                onReady = {
                                    val startZoom = 10.5
                                    startCenter?.let { controller.jumpTo(it.lon, it.lat, startZoom) }
                                },
                                // The map takes the touches itself: a tap places the pin, a drag
                                // pans and a pinch zooms.
                                onClick = { g -> if (pending == 0) geoA.value = g else geoB.value = g },
                                onCameraMove = { cameraMoves++ },
                            )
                            // The map is placed first, so the pin canvas drawn after it sits on
                            // top.
                            frame()
                            // Chart pins are projected from their geo positions, drawn again after
                            // each camera move so they follow panning and zooming, and take no
                            // touches. While the projection is null, no pins are shown.
                            key(cameraMoves) {
                                // Pins are projected to screen pixels, so `drawMarkers` gets an
                                // identity mapping of offset 0 and scale 1.
                                Canvas(Modifier.fillMaxSize()) {
                                    drawMarkers(
                                        geoA.value?.let { controller.projection?.toGlobalScreen(it) },
                                        geoB.value?.let { controller.projection?.toGlobalScreen(it) },
                                        0f, 1f, 0f,
                                    )
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
                    // "Second point" appears only once pair A is complete, and it switches the pin
                    // and map taps to pair B. There is no control here to return to A.
                    if (pending == 0 && offA.value != null && geoA.value != null) {
                        Button(onClick = { pending = 1 }, modifier = Modifier.weight(1f)) {
                            Text("Second point")
                        }
                    } else if (pending == 1 && offB.value != null && geoB.value != null) {
                        // "Done" needs pair B complete; it only opens the name step, and saving
                        // happens there.
                        BoxWithConstraints(modifier = Modifier.weight(1f)) {
                            Button(
                                onClick = { showName = true },
                                modifier = Modifier
                                    .padding(0.dp),
                            ) {
                                Text("Done")
                            }
                        }
                    }
                }
            }
        }
    }

    // when both points are set, let the user name and save
    if (showName && corners != null) {
        // Also requires corners, so the name dialog cannot save without a computed result.
        NameDialog(
            title = "Name this picture",
            initial = "Chart",
            onDismiss = { showName = false },
            onSave = { name ->
                onSave(name, corners)
                showName = false
            },
        )
    }
}

// This file shows part of the GnssAndPicture top-level declarations. This part holds the
// picture calibration helpers: the point labels, the calibration canvas and its drawing,
// the camera capture, the picker toggles, and bitmap decoding.
// The state readers and writers they use are at the end of the file.
internal fun selectPointA(selectedPoint: MutableIntState) {
    // Index 0 selects A; any other value is treated as B by the readers below.
    selectedPoint.setSelectedPoint(0)
}

@Composable
internal fun PointALabel(pointAOffset: MutableState<Offset?>, pointAGeo: MutableState<GeoPoint?>) {
    // The check mark appears only when the point has both its picture offset and its map position.
    val status = if (pointAOffset.pointAOffset() != null && pointAGeo.pointAGeo() != null) "✓" else ""
    Text("Point A $status")
}

internal fun selectPointB(selectedPoint: MutableIntState) {
    selectedPoint.setSelectedPoint(1)
}

@Composable
internal fun PointBLabel(pointBOffset: MutableState<Offset?>, pointBGeo: MutableState<GeoPoint?>) {
    val status = if (pointBOffset.pointBOffset() != null && pointBGeo.pointBGeo() != null) "✓" else ""
    Text("Point B $status")
}

@Composable
internal fun BoxWithConstraintsScope.CalibrationContent(
    bitmap: Bitmap,
    selectedPoint: MutableIntState,
    pointAOffset: MutableState<Offset?>,
    pointBOffset: MutableState<Offset?>
) {
    val density = LocalDensity.current
    // Converts the constraints to pixels so the fit math uses the same units as tap positions.
    val boxWidth = with(density) { maxWidth.toPx() }
    val boxHeight = with(density) { maxHeight.toPx() }
    // Same `ContentScale.Fit` math as the dialog: the scale of the smaller side, plus centring
    // offsets in view pixels.
    val scale = min(boxWidth / bitmap.width, boxHeight / bitmap.height)
    val offsetX = (boxWidth - bitmap.width * scale) / 2f
    val offsetY = (boxHeight - bitmap.height * scale) / 2f

    val imageBitmap = bitmap.asImageBitmap()
    val currentPoint = selectedPoint.selectedPoint()
    // Remembered per layout and bitmap, so the gesture handler is rebuilt when the fit changes.
    // Because it is also a `pointerInput` key, the detector restarts with the new values.
    val onTap: PointerInputEventHandler = remember(offsetX, scale, offsetY, bitmap) {
        PointerInputEventHandler {
            // Maps the tap from view coordinates to bitmap pixels and stores it for the active point.
            detectTapGestures { tap ->
                val picked = Offset((tap.x - offsetX) / scale, (tap.y - offsetY) / scale)
                if (selectedPoint.selectedPoint() == 0) {
                    pointAOffset.setPointAOffset(picked)
                } else {
                    pointBOffset.setPointBOffset(picked)
                }
            }
        }
    }

    Image(
        imageBitmap,
        contentDescription = "Picture to calibrate",
        modifier = Modifier.fillMaxSize().pointerInput(bitmap, currentPoint, onTap),
        contentScale = ContentScale.Fit
    )

    // The lambda reads both offset states while drawing, so the canvas redraws when a point moves,
    // without needing those states as keys.
    val markers: DrawScope.() -> Unit = remember(offsetX, scale, offsetY) {
        { drawMarkers(pointAOffset.pointAOffset(), pointBOffset.pointBOffset(), offsetX, scale, offsetY) }
    }

    Canvas(Modifier.fillMaxSize(), onDraw = markers)
}

/**
 * Maps each point as offset + point × scale. Bitmap-pixel callers pass the fit values, while
 * screen-pixel callers pass 0, 1, 0 so points are drawn where they are.
 */
internal fun DrawScope.drawMarkers(
    pointAOffset: Offset?,
    pointBOffset: Offset?,
    offsetX: Float,
    scale: Float,
    offsetY: Float
) {
    fun drawMarker(offset: Offset?, color: Color) {
        // A missing point is skipped, so either marker can be drawn alone.
        if (offset == null) return
        drawCircle(
            color,
            radius = 14f,
            center = Offset(offsetX + offset.x * scale, offsetY + offset.y * scale),
            style = Stroke(5f)
        )
    }
    drawMarker(pointAOffset, Color(0xFFFF3B30))
    drawMarker(pointBOffset, Color(0xFF2962FF))
}

internal fun captureCenter(
    controller: ParaMapController,
    selectedPoint: MutableIntState,
    pointAGeo: MutableState<GeoPoint?>,
    pointBOffset: MutableState<Offset?>,
    pointBGeo: MutableState<GeoPoint?>
) {
    // Does nothing while the map has no camera yet.
    val center = controller.camera()?.center ?: return

    if (selectedPoint.selectedPoint() == 0) {
        pointAGeo.setPointA(center)

        // After A is set, it moves on to B only when B is not yet complete, so an existing B pair
        // is not switched to for re-editing.
        if (pointBOffset.pointBOffset() == null || pointBGeo.pointBGeo() == null) {
            selectedPoint.setSelectedPoint(1)
        }
    } else {
        pointBGeo.setPointB(center)
    }
}

@Composable
internal fun RowScope.SelectedPointLabel(selectedPoint: MutableIntState) {
    // Any index other than 0 shows "B".
    Text("Use ＋ for ${if (selectedPoint.selectedPoint() == 0) "A" else "B"}")
}

internal fun openPicker(pickerOpen: MutableState<Boolean>) {
    pickerOpen.setPickerOpen(true)
}

internal fun closePicker(pickerOpen: MutableState<Boolean>) {
    pickerOpen.setPickerOpen(false)
}

internal fun submitName(onConfirm: (String, List<GeoPoint>) -> Unit, corners: List<GeoPoint>, pickerOpen: MutableState<Boolean>, name: String) {
    // The callback runs before the picker closes, so it receives the corners while the picker is
    // still open.
    onConfirm(name, corners)
    pickerOpen.setPickerOpen(false)
}

/**
 * The two control-point pins of the picture calibration, over the picture: A (red) at
 * [target] and B (blue) at [currentLocation], in this overlay's pixels. A drag step reports the
 * pointer's previous position and how far it moved.
 */
@Composable
internal fun PinsOverlay(
    target: Offset?,
    currentLocation: Offset?,
    modifier: Modifier,
    onDrag: (Offset, Float, Float) -> Unit,
) {
    // `pointerInput(Unit)` keeps its first gesture coroutine, so the handler is read through
    // updated state to always call the latest `onDrag`.
    val drag = rememberUpdatedState(onDrag)
    Canvas(
        modifier
            .pointerInput(Unit) {
                detectDragGestures { change, amount ->
                    change.consume()
                    drag.value(change.previousPosition, amount.x, amount.y)
                }
            },
    ) {
        drawMarkers(target, currentLocation, 0f, 1f, 0f)
    }
}

/**
 * A map for [controller] showing [style], returned as the composable to place. [onReady] runs once,
 * when the first style has loaded, so it can set the camera. [onClick] gets the map position of
 * each tap, and [onCameraMove] runs when the camera moves or comes to rest.
 */
@Composable
internal fun rememberMapCore(
    style: String?,
    controller: ParaMapController,
    onReady: () -> Unit,
    onClick: (GeoPoint) -> Unit,
    onCameraMove: () -> Unit,
): @Composable () -> Unit {
    // The map lambda below is remembered once per controller, so these holders let it use the
    // latest style and callbacks without being rebuilt.
    val ready = rememberUpdatedState(onReady)
    val uri = rememberUpdatedState(style)
    val click = rememberUpdatedState(onClick)
    val moved = rememberUpdatedState(onCameraMove)
    LaunchedEffect(controller) {
        // Suspends until a style version is seen with a non-null style, then calls `onReady` once.
        // A new controller starts this wait again.
        snapshotFlow { controller.styleVersion }.first { controller.style != null }
        ready.value()
    }
    return remember(controller) {
        {
            ParaMap(
                uri.value, controller, emptyMap(), Modifier.fillMaxSize(),
                onClick = { click.value(it); true },
                onCameraIdle = { moved.value() },
                onCameraMove = { moved.value() },
            )
        }
    }
}

/**
 * Reads only the bounds first, then decodes again from a fresh stream, because the first pass
 * consumes its stream. Any thrown exception, such as a missing or unreadable URI, yields null.
 */
fun decodeSampled(context: Context, uri: Uri, maxPx: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

    var sample = 1
    // Doubles the sample size until the longer side, divided with integer division, fits `maxPx`.
    // For example, 4000 px with a limit of 1024 goes 4000, 2000, then 1000, so it stops at 4.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2

    context.contentResolver.openInputStream(uri)
        ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()

/**
 * Same two-pass decode as `decodeSampled`, reading a file path instead of a content URI; an
 * exception yields null.
 */
fun decodeSampledFile(path: String, maxPx: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)

    var sample = 1
    // Uses powers of two, as in `decodeSampled`, so a 3000 px image with a limit of 1000 stops at
    // 4 (750 px).
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2

    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

/**
 * Thin readers and writers over state holders. Reading `.value` through them during composition or
 * drawing still records the read, so callers recompose or redraw when it changes.
 */
private fun State<GnssHealthData>.gnssHealth(): GnssHealthData = value
private fun State<PositionData>.gnssPosition(): PositionData = value
private fun State<Float>.sensorFloat(): Float = value
private fun State<Double?>.sensorDouble(): Double? = value
private fun State<Int>.sensorInt(): Int = value
private fun MutableState<String?>.setSensorText(value: String) { this.value = value }
private fun State<Bitmap?>.pictureBitmap(): Bitmap? = value
/**
 * Writes the index that the pin, tap and centre-capture code use to choose between pair A and pair
 * B.
 */
private fun MutableIntState.setSelectedPoint(value: Int) { intValue = value }
private fun MutableState<Offset?>.setPointAOffset(value: Offset?) { this.value = value }
private fun MutableState<Offset?>.setPointBOffset(value: Offset?) { this.value = value }
private fun MutableState<GeoPoint?>.setPointA(value: GeoPoint?) { this.value = value }
private fun MutableState<GeoPoint?>.setPointB(value: GeoPoint?) { this.value = value }
private fun State<BuiltStyle?>.builtStyle(): BuiltStyle? = value
private fun MutableIntState.selectedPoint(): Int = intValue
private fun MutableState<Offset?>.pointAOffset(): Offset? = value
private fun MutableState<Offset?>.pointBOffset(): Offset? = value
private fun MutableState<GeoPoint?>.pointAGeo(): GeoPoint? = value
private fun MutableState<GeoPoint?>.pointBGeo(): GeoPoint? = value
/**
 * Shared by `openPicker`, `closePicker` and `submitName`, so all three drive the same open flag.
 */
private fun MutableState<Boolean>.setPickerOpen(value: Boolean) { this.value = value }
