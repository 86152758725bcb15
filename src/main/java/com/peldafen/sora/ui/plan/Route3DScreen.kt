/*
 * Shows a route in 3D inside a WebView, with playback, base map and relief controls under it and a
 * grade profile below that. The route comes either from the planner's live state or, when planId
 * is given, from a saved route that is analyzed once per key change. Scene data is built off the
 * main thread. Commands reach the page only as guarded JavaScript strings on the current WebView,
 * and the page reports back through messages that drive viewState, the cursor and the fly-through
 * flag. Base and exaggeration changes are written back to settings after a short pause, and the
 * WebView is paused whenever the lifecycle pauses.
 */
package com.peldafen.sora.ui.plan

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
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.MapCatalog
import com.peldafen.sora.core.plan.SavedRoute
import com.peldafen.sora.core.plan.web.Plan3dBase
import com.peldafen.sora.core.plan.web.Plan3dData
import com.peldafen.sora.core.plan.web.Plan3dServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 3D view of the live plan or of a saved route, shown in a WebView, with
 * fly-through, base map and relief controls and a grade profile linked to
 * the scene cursor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Route3DScreen(planId: Long?, settings: Settings, onBack: () -> Unit) {
    // The app container supplies the planner, the elevation source for the server and the settings
    // store that the debounced write-back uses further down.
    val ctx = LocalContext.current
    val container = ctx.appContainer
    val planner = container.planner
    // Collecting the planner's state makes this screen recompose whenever the live draft, its
    // analysis or the busy flag changes.
    val state by planner.state.collectAsState()

    // Saved route by id, or the live draft.
    var savedFailed by remember { mutableStateOf(false) }
    // This counter is a key of the produceState below, so each tap on "Try again" raises it and
    // restarts the analysis of the same planId.
    var savedAttempt by remember { mutableIntStateOf(0) }
    // The producer runs again whenever planId or savedAttempt changes, and value starts as null
    // until the analysis returns.
    val saved by produceState<SavedRoute?>(initialValue = null, planId, savedAttempt) {
        // If the saved route cannot be analyzed, saved stays null and the failure is recorded,
        // so the scene can show a message with a retry.
        savedFailed = false
        // Any exception from analyzeSaved is turned into a null value by runCatching. onFailure
        // sets the flag that the scene area reads to choose between the retry message and the
        // progress bar.
        value = if (planId == null) null else runCatching { planner.analyzeSaved(planId) }
            .onFailure { savedFailed = true }.getOrNull()
    }
    // Analysis, draft and title all follow one rule: a null planId means the live state, otherwise
    // the saved route. A saved route that has not loaded yet leaves all three as null.
    val analysis = if (planId == null) state.analysis else saved?.analysis
    val draft = if (planId == null) state.draft else saved?.draft
    // If the saved route is still loading, or its name is null, the title falls back to "Route in
    // 3D".
    val title = (if (planId == null) state.draft.name else saved?.name) ?: "Route in 3D"

    // The State holders themselves, not only their values, are passed to buildRoute3DData. For
    // that reason they are kept as named vals next to the delegated vars base and exag.
    val baseState = remember { mutableStateOf(Plan3dBase.of(settings.plan3dBase)) }
    var base by baseState
    val exagState = remember {
        // A stored exaggeration outside the slider's range is clamped into it. For example, 5.0
        // becomes 3f and 0.4 becomes 1f, so the Slider never receives a value outside 1f..3f.
        mutableFloatStateOf(settings.plan3dExaggeration.toFloat().coerceIn(1f, 3f))
    }
    var exag by exagState
    // Fly-through state and playback speed.
    var flying by remember { mutableStateOf(false) }
    // Holds the fly-through playback multiplier chosen by the pace chips. It starts at 1f and is
    // passed as the second argument of plan3d.fly.
    var relief by remember { mutableFloatStateOf(1f) }
    // Two-way cursor link.
    var cursor by remember { mutableStateOf<Int?>(null) }
    // Scene status and the last error it reported.
    var viewState by remember { mutableStateOf(View3dState.LOADING) }
    // Keeps the last error message from the page. It is shown only while viewState is ERROR and is
    // cleared by the next "ready" message.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Part of the key around the WebView: raising it throws away the crashed WebView and creates a
    // new one even when the data is unchanged.
    var sceneNonce by remember { mutableIntStateOf(0) }

    // The server is created once for the lifetime of this screen. It resolves map source ids
    // through MapCatalog with the custom sources from the settings it was created with.
    val server = remember {
        Plan3dServer(ctx.applicationContext, container.elevation) { id ->
            MapCatalog.find(id, settings.customSources)
        }
    }

    // Build the scene data off the main thread.
    val data by produceState<Plan3dData?>(null, analysis, draft) {
        // Produces null until both analysis and draft exist. Otherwise the builder runs on
        // Dispatchers.Default and the producer restarts whenever either input changes.
        value = analysis?.let { a ->
            draft?.let { d ->
                withContext(Dispatchers.Default) {
                    // This call receives the base and exaggeration holders, so the data is built
                    // with whatever those states hold when the build runs.
                    buildRoute3DData(a, d, settings, baseState, exagState, server)
                }
            }
        }
    }

    // Set by onCreated and cleared to null by onCrashed. Every evaluateJavascript call uses ?. so
    // that commands are dropped silently while no WebView exists.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Persist base and relief back to settings (debounced).
    LaunchedEffect(base, exag) {
        // LaunchedEffect restarts whenever base or exag changes and cancels the pending delay. So
        // only a value that stays unchanged for 500 ms is saved: dragging the slider from 1.0 to
        // 2.4 leads to one write, not dozens.
        delay(500)
        container.settings.update { it.copy(plan3dBase = base.name, plan3dExaggeration = exag.toDouble()) }
    }

    // Pause the WebView and the fly-through when backgrounded.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on webView as well as the lifecycle, so a recreated WebView gets an observer that
    // captures the new instance. The old observer is removed in onDispose.
    DisposableEffect(lifecycle, webView) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_PAUSE -> {
                    // onPause lets the WebView suspend its work while the screen is in the
                    // background.
                    webView?.onPause()
                    flying = false
                    // Every script first checks window.plan3d, so a call made before the page has
                    // defined it does nothing instead of throwing. Clearing flying before this
                    // keeps the play icon consistent with the stopped scene.
                    webView?.evaluateJavascript("window.plan3d&&plan3d.fly(false)", null)
                }
                // Only the WebView is resumed; the fly-through stays stopped until the user
                // presses play again.
                Lifecycle.Event.ON_RESUME -> webView?.onResume()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Both the Fit action in the top bar and the play button are disabled until the page reports
    // "ready". Fit also stops any fly-through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(
                        onClick = {
                            flying = false
                            webView?.evaluateJavascript("window.plan3d&&plan3d.fit()", null)
                        },
                        enabled = viewState == View3dState.READY,
                    ) { Icon(Icons.Filled.CenterFocusStrong, "Fit") }
                },
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // ── The scene ────────────────────────────────────────────────
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFF1B2530)),
            ) {
                // A local copy of the delegated data lets the branches below smart-cast it to
                // non-null.
                val localData = data
                // The branches are checked in order: missing data wins over any view state, then a
                // crash or missing WebGL, and only then is the WebView composed.
                when {
                    localData == null -> {
                        Column(
                            Modifier.align(Alignment.Center).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The hint appears only for the live draft while the planner is idle.
                            // A saved route shows progress here unless loading it failed.
                            if (planId != null && savedFailed) {
                                Text("This route couldn't be opened.", color = Color.White)
                                // Clearing the failure is left to the producer, which sets
                                // savedFailed back to false when it restarts.
                                Button(onClick = { savedAttempt++ }) { Text("Try again") }
                            } else if (analysis == null && planId == null && !state.busy) {
                                // The hint appears for the live draft only when there is no
                                // analysis and the planner is idle. While the planner is busy the
                                // progress branch is shown instead.
                                Text("Plan a route first.", color = Color.White)
                            } else {
                                LinearProgressIndicator()
                                Text("Preparing the route…", color = Color.White)
                            }
                        }
                    }
                    // In these two states the WebView is no longer composed. The profile in the
                    // card below still works because it reads analysis directly.
                    viewState == View3dState.CRASHED || viewState == View3dState.NO_WEBGL -> {
                        Column(
                            Modifier.align(Alignment.Center).padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // CRASHED gets a reopen button; NO_WEBGL only gets a message, because
                            // rebuilding the view would not add WebGL support.
                            Text(
                                if (viewState == View3dState.CRASHED) "The 3D view stopped (the phone ran low on memory)."
                                else "This phone's web view can't draw 3D maps (no WebGL). The profile below still works.",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            if (viewState == View3dState.CRASHED) {
                                // Setting LOADING and raising the nonce changes the key, so
                                // Compose drops this branch, composes the else branch again and
                                // creates a fresh WebView.
                                Button(onClick = { viewState = View3dState.LOADING; sceneNonce++ }) {
                                    Text("Reopen the view")
                                }
                            }
                        }
                    }
                    else -> {
                        // A new nonce or new data rebuilds the WebView.
                        key(sceneNonce, localData) {
                            // Each new WebView resets the view to LOADING and clears flying,
                            // because the new page starts with no scene and no fly-through.
                            Scene3dWebView(
                                server = server,
                                page = Plan3dServer.PAGE,
                                onCreated = {
                                    webView = it
                                    viewState = View3dState.LOADING
                                    flying = false
                                },
                                onMessage = { msg ->
                                    when (msg.optString("type")) {
                                        "ready" -> {
                                            // "ready" also clears loadError, so an error from an
                                            // earlier load does not linger once the scene is up.
                                            viewState = View3dState.READY
                                            loadError = null
                                        }
                                        "error" -> {
                                            loadError = msg.optString("message")
                                            // An error moves the view to ERROR only while it is
                                            // still loading. A READY scene keeps running and just
                                            // records the message, which stays hidden in that
                                            // state.
                                            if (viewState == View3dState.LOADING) viewState = View3dState.ERROR
                                        }
                                        "nowebgl" -> viewState = View3dState.NO_WEBGL
                                        "cursor" -> cursor = localData.sampleOf
                                            .getOrNull(msg.optInt("i", -1))
                                        "flyEnd" -> flying = false
                                    }
                                },
                                onCrashed = {
                                    webView = null
                                    flying = false
                                    viewState = View3dState.CRASHED
                                },
                            )
                        }
                        // The progress bar lies over the top edge of the WebView while the page
                        // loads, so the view does not need to be taken out of the layout.
                        if (viewState == View3dState.LOADING) {
                            LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                        }
                        // Last scene error, shown only while the view is in the error state.
                        loadError?.takeIf { viewState == View3dState.ERROR }?.let {
                            // Shown over the bottom-left corner of the scene with a translucent
                            // background, so that it stays readable over any base map.
                            Text(
                                "3D view: $it",
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp)
                                    .background(Color(0xAA000000))
                                    .padding(6.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // ── Controls + synced profile ────────────────────────────────
            Card(
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                // The pace values are 0.5f, 1f, 2f and 4f. Their labels come out as "½×", "1×",
                // "2×" and "4×", because any value below 1 gets the half sign and the rest use
                // toInt.
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // Fly-through and playback speed.
                    val pace = listOf(0.5f, 1f, 2f, 4f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The flag is flipped before the string is built, so the script carries
                        // the new value. For example, pressing play at pace 1 sends
                        // "plan3d.fly(true,1.0)".
                        IconButton(
                            onClick = {
                                flying = !flying
                                webView?.evaluateJavascript(
                                    "window.plan3d&&plan3d.fly($flying,$relief)", null)
                            },
                            enabled = viewState == View3dState.READY,
                        ) {
                            // The icon and its description follow flying, which is also cleared by
                            // "flyEnd", by pausing the app, by a crash and by scrubbing the
                            // profile.
                            Icon(
                                if (flying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (flying) "Pause the fly-through" else "Fly along the route",
                            )
                        }
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Choosing a pace always updates relief. It is sent to the page only
                            // during a fly-through; otherwise it takes effect at the next play.
                            pace.forEach { s ->
                                FilterChip(
                                    selected = relief == s,
                                    onClick = {
                                        relief = s
                                        if (flying) webView?.evaluateJavascript(
                                            "window.plan3d&&plan3d.fly(true,$s)", null)
                                    },
                                    label = { Text(if (s < 1f) "½×" else "${s.toInt()}×") },
                                )
                            }
                        }
                    }

                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The chip sends the enum name as a quoted JavaScript string and also
                        // updates base, which triggers the debounced settings write.
                        Plan3dBase.entries.forEach { b ->
                            FilterChip(
                                selected = base == b,
                                onClick = {
                                    base = b
                                    webView?.evaluateJavascript(
                                        "window.plan3d&&plan3d.setBase('${b.name}')", null)
                                },
                                label = { Text(b.label) },
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Locale.US keeps the decimal point a dot in every device locale, so the
                        // label reads "Relief ×1.5" and never "1,5".
                        Text(
                            "Relief ×" + String.format(Locale.US, "%.1f", exag),
                            modifier = Modifier.width(84.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Each drag step sends the value with two decimals and Locale.US, so the
                        // script always contains a valid number literal. For example, 1.456f
                        // becomes "setExaggeration(1.46)".
                        Slider(
                            value = exag,
                            onValueChange = {
                                exag = it
                                webView?.evaluateJavascript(
                                    "window.plan3d&&plan3d.setExaggeration(" +
                                        String.format(Locale.US, "%.2f", it) + ")", null)
                            },
                            valueRange = 1f..3f,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The profile depends only on analysis, so it is shown while the scene is
                    // loading, after a crash or without WebGL.
                    analysis?.let {
                        GradeProfileChart(
                            analysis = it,
                            cursor = cursor,
                            onCursor = { cue ->
                                cursor = cue
                                if (flying) {
                                    // Scrubbing the profile takes control away from the
                                    // fly-through, so playback is stopped in both the UI state and
                                    // the page.
                                    flying = false
                                    webView?.evaluateJavascript(
                                        "window.plan3d&&plan3d.fly(false)", null)
                                }
                                // A cleared cursor leaves the scene where it is.
                                if (cue != null) data?.let { d ->
                                    val pos = d.pointFor(cue)
                                    // The same position from pointFor is sent twice, first to
                                    // place the scene's cursor and then to seek the scene to it.
                                    webView?.evaluateJavascript(
                                        "window.plan3d&&plan3d.setCursor($pos)", null)
                                    webView?.evaluateJavascript(
                                        "window.plan3d&&plan3d.seek($pos)", null)
                                }
                            },
                            units = settings.units,
                            height = 110.dp,
                        )
                    }
                }
            }
        }
    }
}
