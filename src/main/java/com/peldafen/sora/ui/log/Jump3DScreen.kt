/*
 * Shows one stored jump as a 3-D replay in a WebView, with a native control panel underneath. A
 * background coroutine loads the jump and its track and builds the scene data. That data goes into
 * the shared Plan3dServer before the WebView is composed, so the page can fetch it. Controls on
 * the Kotlin side send `jump3d.*` script calls to the page, and the page reports back through
 * bridge messages that update the same Compose state. The readout and the profile chart both use
 * track sample indices, and that shared index links the chart, the page cursor and the readout.
 */
package com.peldafen.sora.ui.log

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peldafen.sora.AppContainer
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.net.Connectivity
import com.peldafen.sora.core.places.ProfilePoint
import com.peldafen.sora.core.plan.web.Jump3dData
import com.peldafen.sora.core.plan.web.Plan3dBase
import com.peldafen.sora.core.plan.web.Plan3dServer
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.ui.places.ProfileChart
import com.peldafen.sora.ui.plan.Scene3dWebView
import com.peldafen.sora.ui.plan.View3dState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * One jump replayed in the 3-D scene, above a replay panel: play with speed, free-look ↔ follow,
 * terrain-source picker, a relief-exaggeration slider, an altitude-over-time profile and the live readout.
 *
 * The scene is assembled off the UI thread by [loadScene] (track + DZ elevation + jump context,
 * compacted via [Jump3dData]) and handed to the page through [Plan3dServer].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Jump3DScreen(jumpId: Long, settings: Settings, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The container provides the jumps and drop-zone stores, the elevation service and the
    // settings store used below and in loadScene.
    val c = ctx.appContainer
    val units = settings.units
    // Terrain source, starting from the saved default.
    var base by remember { mutableStateOf(Plan3dBase.of(settings.plan3dBase)) }
    // Relief exaggeration starts at 1× on every visit. Unlike base, it is never written back to
    // settings.
    var zScale by remember { mutableFloatStateOf(1f) }
    // Built once and kept across recompositions. Its map-source lookup uses the customSources from
    // the settings present on the first composition.
    val server = remember {
        Plan3dServer(ctx.applicationContext, c.elevation) { id ->
            MapCatalog.find(id, settings.customSources)
        }
    }
    // Keyed only on jumpId. Later changes to base or zScale do not rebuild the scene; they reach
    // the page through setBase and setExaggeration calls.
    val scene by produceState<JumpScene?>(null, jumpId) {
        // Any exception, such as a missing jump or a track with fewer than two samples, leaves
        // scene null, so the "Preparing the jump…" placeholder stays on screen.
        val s = runCatching { loadScene(c, jumpId, base, zScale.toDouble(), settings) }.getOrNull()
        // The JSON goes into the server before value is assigned. The WebView is only composed
        // once scene is non-null, so the data is already in place when the page loads.
        if (s != null) server.data.set(s.data.json)
        value = s
    }
    // Replay cursor state (mirrors the page's playEnd/cursor messages).
    var playing by remember { mutableStateOf(false) }
    // The default of 10 matches one of the 1/5/10/20 speed chips, so one chip starts selected.
    var speed by remember { mutableIntStateOf(10) }
    var follow by remember { mutableStateOf(false) }
    // Null until the page reports a cursor or the profile chart is touched. While null, the
    // readout falls back to the exit sample.
    var cursorIdx by remember { mutableStateOf<Int?>(null) } // live sample index from the page
    // Moves from LOADING to READY, NO_WEBGL or ERROR through bridge messages, and to CRASHED when
    // the render process dies. Retry sets it back to LOADING. ERROR is only reachable from
    // LOADING.
    var wvReady by remember { mutableStateOf(View3dState.LOADING) }
    // Set from the page's "nodeck" message and shown as an overlay over the scene. No code here
    // sets it back to null.
    var noDeckNote by remember { mutableStateOf<String?>(null) }
    // Used as the key around Scene3dWebView. Incrementing it throws away the old composable and
    // creates a fresh WebView.
    var retryKey by remember { mutableIntStateOf(0) } // bump to rebuild the WebView
    // The live WebView, used for script calls and lifecycle pause/resume.
    var wv by remember { mutableStateOf<WebView?>(null) }

    // Persist the picked base so the next 3-D view starts where this one ended.
    LaunchedEffect(base) {
        // Runs on the first composition too, writing back the same name it was read from, and
        // again on every terrain pick.
        c.settings.update { it.copy(plan3dBase = base.name) }
    }
    // Stop playback while backgrounded.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle and on the current WebView, so the observer is removed and registered
    // again whenever a new WebView replaces the old one.
    DisposableEffect(lifecycle, wv) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Pauses the WebView, stops the page's playback and clears playing, so the
                    // panel shows the play icon again after resume.
                    wv?.onPause(); playing = false; evalScript(wv, "jump3d.play(false)")
                }
                // Resume only restarts the WebView. The replay stays paused until the user presses
                // play.
                Lifecycle.Event.ON_RESUME -> wv?.onResume()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(scene?.jump?.let { "Jump #${it.jumpNumber} in 3D" } ?: "Jump in 3D", maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(
                        onClick = { follow = false; evalScript(wv, "jump3d.fit()") },
                        enabled = wvReady == View3dState.READY,
                    ) { Icon(Icons.Filled.FilterCenterFocus, contentDescription = "Fit the whole jump") }
                },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // weight(1f) gives the scene all the height the replay panel leaves over.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color(0xFF1B2530)), contentAlignment = Alignment.TopStart) {
                val s = scene
                when {
                    // Shown while loadScene is running, and indefinitely if it returned null or
                    // threw.
                    s == null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        LinearProgressIndicator()
                        Text("Preparing the jump…", color = Color.White)
                    }
                    // Both failure states replace the WebView with a message. The panel below
                    // stays, so the profile chart and readout still work.
                    wvReady == View3dState.CRASHED || wvReady == View3dState.NO_WEBGL ->
                        Column(
                            Modifier.align(Alignment.Center).padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                if (wvReady == View3dState.CRASHED) "The 3D view stopped (the phone ran low on memory)."
                                else "This phone's web view can't draw 3D maps (no WebGL). The chart below still works.",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Only a crash offers a retry. A missing WebGL has no button.
                            if (wvReady == View3dState.CRASHED) {
                                Button(
                                    onClick = { wvReady = View3dState.LOADING; retryKey++ },
                                ) { Text("Try again") }
                            }
                        }
                    else -> {
                        // Keyed on retryKey so that "Try again" builds a new WebView. onViewReady
                        // then stores the new instance in wv.
                        key(retryKey) {
                            // The "cursor" message maps the page's point index to a track sample
                            // through sampleOf. A missing "i" defaults to -1, and an out-of-range
                            // index yields null, which returns the readout to the exit sample. A
                            // dead render process clears wv, so later script calls do nothing.
                            Scene3dWebView(
                                server = server,
                                page = Plan3dServer.JUMP_PAGE,
                                onCreated = { wv = it },
                                onMessage = { msg ->
                                    when (msg.optString("type")) {
                                        "ready" -> wvReady = View3dState.READY
                                        "nowebgl" -> wvReady = View3dState.NO_WEBGL
                                        "error" -> if (wvReady == View3dState.LOADING) wvReady = View3dState.ERROR
                                        "follow" -> follow = msg.optBoolean("on")
                                        "cursor" -> cursorIdx = s.data.sampleOf.getOrNull(msg.optInt("i", -1))
                                        "playEnd" -> playing = false
                                        "nodeck" -> noDeckNote = msg.optString("message")
                                    }
                                },
                                onCrashed = {
                                    wv = null; playing = false; wvReady = View3dState.CRASHED
                                },
                            )
                        }
                        // Overlaid along the top edge of the box while the page has not reported
                        // ready, error or no-WebGL.
                        if (wvReady == View3dState.LOADING) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
                        }
                        // Aligned to the bottom-left corner and drawn over the scene inside a
                        // translucent backing.
                        noDeckNote?.let { note ->
                            Text(
                                note,
                                modifier = Modifier
                                    .align(Alignment.BottomStart).padding(8.dp)
                                    .background(Color(0xAA000000)).padding(6.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // Appears as soon as the scene exists, regardless of whether the WebView is ready; the
            // enabled flag only gates play, follow and the slider.
            scene?.let {
                // onPlay flips playing and sends the new value with the speed, for example
                // `jump3d.play(true,10)`. onZScale formats with Locale.US to two decimals, so 1.5
                // becomes `1.50` with a dot that the script can parse. onProfileCursor pauses any
                // playback, then seeks the page to the point that pointFor gives for the chosen
                // sample.
                ReplayPanel(
                    scene = it,
                    units = units,
                    cursorIdx = cursorIdx,
                    playing = playing,
                    speed = speed,
                    follow = follow,
                    base = base,
                    zScale = zScale,
                    onPlay = {
                        playing = !playing
                        evalScript(wv, "jump3d.play($playing,$speed)")
                    },
                    onSpeed = { sp -> speed = sp; evalScript(wv, "jump3d.setSpeed($sp)") },
                    onFollow = { follow = !follow; evalScript(wv, "jump3d.setFollow($follow)") },
                    onBase = { b -> base = b; evalScript(wv, "jump3d.setBase('${b.name}')") },
                    onZScale = { z -> zScale = z; evalScript(wv, "jump3d.setExaggeration(${"%.2f".format(Locale.US, z)})") },
                    enabled = wvReady == View3dState.READY,
                    onProfileCursor = { idx -> cursorIdx = idx; if (playing) { playing = false; evalScript(wv, "jump3d.play(false)") }; evalScript(wv, "jump3d.seek(${it.data.pointFor(idx)})") },
                )
            }
        }
    }
}

private fun evalScript(wv: WebView?, expr: String) {
    // The `window.jump3d&&` guard short-circuits until the page has defined jump3d, so early calls
    // do nothing. A null WebView skips the call entirely, and results are ignored.
    wv?.evaluateJavascript("window.jump3d&&$expr", null)
}

/** Slim bottom bar: play row + speed, free-look, readout, profile, terrain picker, exaggeration. */
@Composable
private fun ReplayPanel(
    scene: JumpScene,
    units: UnitPrefs,
    cursorIdx: Int?,
    playing: Boolean,
    speed: Int,
    follow: Boolean,
    base: Plan3dBase,
    zScale: Float,
    enabled: Boolean,
    onPlay: () -> Unit,
    onSpeed: (Int) -> Unit,
    onFollow: () -> Unit,
    onBase: (Plan3dBase) -> Unit,
    onZScale: (Float) -> Unit,
    onProfileCursor: (Int) -> Unit,
) {
    // This is the time-sorted track from loadScene, so its indices match exit, sampleOf and
    // pointFor in scene.data.
    val track = scene.track
    // Holds the exit sample's timeMillis. It falls back to the first sample when exit is not a
    // valid index, for example -1.
    val exitSec = (track.getOrNull(scene.data.exit) ?: track.first()).timeMillis
    // Altitude-over-time profile around the jump (exit−5 → landing).
    val profile = remember(scene) {
        // Starts five samples before exit, clamped at 0: exit 40 starts at 35, exit 3 starts at 0.
        // Each point stores seconds from exit, so a sample 2 s before exit gets -2.0, plus its
        // original track index.
        val from = max(0, scene.data.exit - 5)
        (from until track.size).map { i ->
            ProfilePoint((track[i].timeMillis - exitSec) / 1000.0, track[i].aglM, i)
        }
    }
    Card(
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlay, enabled = enabled) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "Pause the replay" else "Play the jump",
                    )
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The speed chips are not gated by enabled. Picking one updates speed even
                    // before the page is ready, and the matching script call is then a no-op.
                    for (sp in listOf(1, 5, 10, 20)) {
                        FilterChip(selected = speed == sp, onClick = { onSpeed(sp) }, label = { Text("${sp}×") })
                    }
                    // Follow is disabled until the page is ready. The page can also switch it
                    // through its "follow" message.
                    FilterChip(selected = follow, onClick = onFollow, enabled = enabled, label = { Text("follow") })
                }
            }
            // The readout for the sample under the playhead: time from exit, phase, height, speeds, glide.
            val sample = track.getOrNull(cursorIdx ?: scene.data.exit.coerceAtLeast(0))
            // Nothing is shown if the cursor index falls outside the track.
            if (sample != null) {
                // Negative before exit. For example, -2.34 s is displayed as "T−2.3 s" through abs
                // below.
                val dt = (sample.timeMillis - exitSec) / 1000.0
                // Glide is shown only under canopy while sinking faster than 0.5 m/s, which keeps
                // the divisor away from zero. For example, 10 m/s ground speed over -5 m/s
                // vertical gives "glide 2.0".
                val glide = if (sample.phase == "CANOPY" && sample.verticalSpeedMps < -0.5)
                    "glide ${"%.1f".format(Locale.US, sample.groundSpeedMps / -sample.verticalSpeedMps)}" else null
                // The phase label falls back to the raw phase string when no JumpPhase has that
                // name. Fall speed is clamped at zero, so climbing reads as 0. A null glide is
                // dropped before joining.
                val readout = listOf(
                    (if (dt >= 0) "T+" else "T−") + "${"%.1f".format(Locale.US, abs(dt))} s",
                    JumpPhase.entries.firstOrNull { it.name == sample.phase }?.label ?: sample.phase,
                    Units.altitudeFromMeters(sample.aglM, units),
                    "fall " + Units.speedFromMps(max(0.0, -sample.verticalSpeedMps), units),
                    "ground " + Units.speedFromMps(sample.groundSpeedMps, units),
                    glide,
                ).filterNotNull().joinToString(" · ")
                Text(readout, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            }
            // The chart is drawn only when there are at least two points.
            if (profile.size >= 2) {
                // Finds the last profile point at or before the cursor sample. With the window
                // starting at 35, cursor 40 gives position 5. A cursor before the window gives -1,
                // which becomes null, so no chart cursor is drawn. Chart taps map back to track
                // indices through profile[it].index.
                val curVal = cursorIdx?.let { ci -> profile.indexOfLast { it.index <= ci } }?.takeIf { it >= 0 }
                ProfileChart(
                    points = profile,
                    cursor = curVal,
                    onCursor = { i -> i?.let { onProfileCursor(profile[it].index) } },
                    yLabel = { Units.altitudeFromMeters(it, units) },
                    xLabel = { v -> (if (v >= 0) "T+" else "T−") + "${"%.0f".format(Locale.US, abs(v))} s" },
                    description = "Height above ground against time from exit",
                    color = Color(0xFFFF5E3A),
                )
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every Plan3dBase entry gets a chip. Picking one updates the saved default
                // through the LaunchedEffect and tells the page which terrain to use.
                for (b in Plan3dBase.entries) {
                    FilterChip(selected = base == b, onClick = { onBase(b) }, label = { Text(b.label) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Relief ×${"%.1f".format(Locale.US, zScale)}", style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(84.dp))
                // The range is 1–2×. Every drag step calls onZScale, which sends a setExaggeration
                // script call to the page.
                Slider(value = zScale, onValueChange = onZScale, valueRange = 1f..2f, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** Track + context → a built [JumpScene]. Touches the DB and maybe the network (elevation profile). */
private suspend fun loadScene(
    c: AppContainer,
    jumpId: Long,
    base: Plan3dBase,
    zScale: Double,
    settings: Settings,
): JumpScene? {
    // A missing jump returns null, which leaves the screen on its placeholder.
    val jump = c.jumps.get(jumpId) ?: return null
    // Sorted by time, so the exit index, the window offsets and the profile below all refer to the
    // same ordering that the panel later uses.
    val track = c.jumps.track(jumpId).sortedBy { it.timeMillis }
    if (track.size < 2) return null
    // With no drop zone, both groundM and aidLatLon are passed as null to the builder.
    val dz = jump.dzId?.let { c.dropZones.get(it) }
    // The database reads above run in the caller's context. The elevation lookup and scene
    // building run on Dispatchers.Default.
    return withContext(Dispatchers.Default) {
        // Only the first component of keyMoments, the exit index, is used here.
        val (exit) = Jump3dData.keyMoments(track)
        // Only the [exit−5, landing] window gets profiled …
        val window = track.subList(max(0, exit - 5), track.size)
        // Only samples from exit−5 onward are looked up. With exit 40, sample 37 takes
        // windowProfile[2] and samples 0–34 stay NaN. Any failure in the lookup, including the
        // connectivity check, makes windowProfile null and the whole profile NaN.
        val windowProfile = runCatching {
            val online = Connectivity.isOnline(c.appContext)
            c.elevation.profile(
                window.map { it.latitude }.toDoubleArray(),
                window.map { it.longitude }.toDoubleArray(),
                online,
            )
        }.getOrNull()
        // … the samples before it (or all of them, if the lookup failed) stay NaN.
        val profile = DoubleArray(track.size) { i ->
            if (i < max(0, exit - 5)) Double.NaN else windowProfile?.get(i - max(0, exit - 5)) ?: Double.NaN
        }
        // Receives the full track and a profile of the same length, the drop-zone ground height
        // and target, and the terrain source and exaggeration current at load time. Map ids are
        // resolved through MapCatalog with the custom sources.
        val built = Jump3dData.build(
            track,
            profile,
            dzElevationM = dz?.elevationM,
            target = dz?.target,
            base = base,
            exaggeration = zScale,
            sources = { id -> MapCatalog.find(id, settings.customSources) },
            attribution = "Terrain: AWS Terrain Tiles · Sora jump replay",
        )
        // Keeps the sorted track next to the built data, so ReplayPanel indexes the same samples
        // as the page.
        JumpScene(jump = jump, track = track, data = built)
    }
}
