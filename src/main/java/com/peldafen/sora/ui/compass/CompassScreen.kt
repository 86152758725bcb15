package com.peldafen.sora.ui.compass

import android.hardware.GeomagneticField
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.CompassMath
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.SunPosition
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.sensors.HeadingSample
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.theme.LocalStatusColors
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Full-screen compass: dial + bubble level + bearings to target / drop zone / sun, with
 *  true vs magnetic north, mils and a turn-to-target readout. Keeps the screen on. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompassScreen(settings: Settings, onBack: () -> Unit) {
    val app = LocalContext.current.appContainer
    val vm: CompassViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CompassViewModel(app) as T
        },
    )
    val location by vm.position.collectAsState()
    val dropZone by vm.dz.collectAsState()
    val target by vm.target.collectAsState()
    val view = LocalView.current
    val units = settings.units
    val mils = settings.compassMils
    val statusColors = LocalStatusColors.current

    DisposableEffect(view) {
        view.keepScreenOn = true
        ScreenOnDisposable(view)
    }

    // The heading stream runs once per view model; each sample also updates the smoothed heading.
    val rawSample = remember { mutableStateOf<HeadingSample?>(null) }
    val smoothed = remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(vm) {
        vm.heading.headings { view.display?.rotation ?: 0 }.collect(CompassHeadingCollector(rawSample, smoothed))
    }
    val heading: HeadingSample? = rawSample.value
    val yaw = smoothed.value ?: 0.0

    val fix = location
    val gps = fix?.let { GeoPoint(it.latitude, it.longitude) }
    val here = gps ?: dropZone?.location
    val declination = here?.let {
        GeomagneticField(
            it.lat.toFloat(), it.lon.toFloat(), (fix?.altitudeMslMeters ?: 0.0).toFloat(),
            System.currentTimeMillis(),
        ).declination.toDouble()
    }
    val useTrue = settings.compassTrueNorth && declination != null

    // Converts a true bearing into the north reference currently shown.
    fun ref(bearingTrue: Double): Double =
        if (!useTrue && declination != null) CompassMath.normalize(bearingTrue - declination) else bearingTrue

    val deviceHeading = if (useTrue) CompassMath.normalize(yaw + declination!!) else yaw
    var locked by rememberSaveable { mutableStateOf<Double?>(null) }
    val targetTrue = if (gps != null && target != null) GeoMath.bearingDeg(gps, target!!.point) else null
    val dzTrue = if (gps != null && dropZone != null) GeoMath.bearingDeg(gps, dropZone!!.location) else null
    val sun = here?.let { SunPosition.at(it.lat, it.lon, System.currentTimeMillis()) }

    val overlays = buildList {
        targetTrue?.let { add(DialMarker(ref(it), Color(0xFFE040FB), "Target")) }
        locked?.let { add(DialMarker(ref(it), Color(0xFFFFB300), "Locked")) }
        dzTrue?.let { add(DialMarker(ref(it), Color(0xFF2979FF), "DZ", filled = false)) }
        sun?.let {
            add(DialMarker(ref(it.azimuthDeg), Color(0xFFFFD600), "Sun", filled = it.elevationDeg > 0))
        }
    }
    val bearingToFollow = locked ?: targetTrue
    val delta = bearingToFollow?.let { CompassMath.diff(deviceHeading, ref(it)) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Compass") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!vm.heading.available) {
                Text(
                    "This phone has no compass sensor. Use the map in “Track up” mode to orient by GPS while moving.",
                    color = MaterialTheme.colorScheme.error,
                )
            }

            Box(
                Modifier.widthIn(max = 380.dp).fillMaxWidth().padding(top = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                CompassDial(headingDeg = deviceHeading, markers = overlays, mils = mils)
            }
            Text(CompassMath.format(deviceHeading, mils), style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Black)
            Text(
                Units.compass(deviceHeading) + " · " + if (useTrue) "true north" else "magnetic north",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            if (bearingToFollow != null && delta != null) {
                val turn = when {
                    abs(delta) < 2 -> "On course"
                    delta < 0 -> "Turn left ${abs(delta).roundToInt()}°"
                    else -> "Turn right ${delta.roundToInt()}°"
                }
                Text(
                    "${if (locked != null) "Bearing" else "Target"} " +
                        "${CompassMath.format(ref(bearingToFollow), mils)} · $turn",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (abs(delta) < 2) statusColors.go else MaterialTheme.colorScheme.onSurface,
                )
                if (abs(delta) <= 20) {
                    val tint = if (locked != null) Color(0xFFFFB300) else Color(0xFFE040FB)
                    FineScale(offsetDeg = delta, color = tint, mils = mils)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (locked == null) {
                    Button(onClick = {
                        // Locks are stored as true bearings.
                        locked = if (!useTrue && declination != null) CompassMath.normalize(deviceHeading + declination) else deviceHeading
                    }) { Text("Lock bearing") }
                } else {
                    OutlinedButton(onClick = { locked = null }) { Text("Clear lock") }
                }
            }

            SectionCard("Level & calibration") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    BubbleLevel(
                        pitchDeg = heading?.pitchDeg ?: 0.0,
                        rollDeg = heading?.rollDeg ?: 0.0,
                        ok = statusColors.go,
                        warn = statusColors.caution,
                    )
                    Spacer(Modifier.width(14.dp))
                    Column {
                        val tilt = heading?.let { sqrt(it.pitchDeg * it.pitchDeg + it.rollDeg * it.rollDeg) } ?: 0.0
                        Text(
                            if (tilt < 3) "Level" else "Tilt ${tilt.roundToInt()}°",
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (tilt > 15) {
                            Text(
                                "Hold the phone flat for an accurate heading",
                                style = MaterialTheme.typography.bodySmall,
                                color = statusColors.caution,
                            )
                        }
                        val accuracy = heading?.accuracy ?: SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                        val (accLabel, accColor) = when (accuracy) {
                            SensorManager.SENSOR_STATUS_ACCURACY_HIGH ->
                                "High" to statusColors.go
                            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ->
                                "Medium" to statusColors.caution
                            else -> "Low" to statusColors.noGo
                        }
                        Text("Sensor accuracy: $accLabel", style = MaterialTheme.typography.bodyMedium, color = accColor)
                        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                            Text(
                                "Calibrate: wave the phone in a figure-8 a few times, away from metal and magnets.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            SectionCard("Directions") {
                val declinationNote = declination?.let {
                    "%.1f° %s".format(abs(it), if (it >= 0) "E" else "W")
                } ?: "unknown — needs a GPS fix or a drop zone"
                Text(
                    "Declination $declinationNote · magnetic ${CompassMath.format(yaw, mils)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                val distTo: (GeoPoint) -> Double? = { p -> gps?.let { GeoMath.distanceM(it, p) } }
                target?.let {
                    val dist = distTo(it.point)
                    Text(
                        "◆ Target “${it.name}”: ${targetTrue?.let { b -> CompassMath.format(ref(b), mils) } ?: "—"}" +
                            (dist?.let { d -> " · ${Units.distance(d, units)}" }.orEmpty()),
                        color = Color(0xFFE040FB),
                    )
                }
                dropZone?.let {
                    val dist = distTo(it.location)
                    Text(
                        "◇ ${it.name}: ${dzTrue?.let { b -> CompassMath.format(ref(b), mils) } ?: "—"}" +
                            (dist?.let { d -> " · ${Units.distance(d, units)}" }.orEmpty()),
                        color = Color(0xFF2979FF),
                    )
                }
                sun?.let { s ->
                    Text(
                        "☀ Sun ${CompassMath.format(ref(s.azimuthDeg), mils)} · " +
                            if (s.elevationDeg > 0) "%.0f° above the horizon".format(s.elevationDeg) else "below the horizon",
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                if (gps == null) {
                    Text(
                        "Waiting for GPS for target and DZ directions…",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            SectionCard("Options") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = settings.compassTrueNorth,
                        onClick = { vm.update { it.copy(compassTrueNorth = true) } },
                        label = { Text("True north") },
                    )
                    FilterChip(
                        selected = !settings.compassTrueNorth,
                        onClick = { vm.update { it.copy(compassTrueNorth = false) } },
                        label = { Text("Magnetic") },
                    )
                    FilterChip(
                        selected = !mils,
                        onClick = { vm.update { it.copy(compassMils = false) } },
                        label = { Text("Degrees") },
                    )
                    FilterChip(
                        selected = mils,
                        onClick = { vm.update { it.copy(compassMils = true) } },
                        label = { Text("Mils") },
                    )
                    FilterChip(
                        selected = settings.headingCone,
                        onClick = { vm.update { it.copy(headingCone = !it.headingCone) } },
                        label = { Text("Cone ±") },
                    )
                }
                Text(
                    "Sensor: ${vm.heading.sourceLabel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }
}
