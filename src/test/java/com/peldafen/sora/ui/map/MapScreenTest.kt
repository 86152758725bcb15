/*
 * Drives the Map tab from MainActivity under Robolectric, with every outside server answered by
 * routes on a StubServer and the map read back through the MapLibre view found in the window.
 * Helpers locate the MapView by walking the view tree, read the style's sources and layers, turn
 * geographic points into touch events on that view, and wait with settle, which moves the main
 * looper's clock on before each check so the map's timers fire. Each test seeds settings or a drop
 * zone through the app container, opens the map, works its tools, and then checks both the stored
 * settings or rows and the GeoJSON or style the map holds. The rule chain closes the stub server
 * and resets the database only after the compose rule has finished with the activity.
 */
package com.peldafen.sora.ui.map

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.peldafen.sora.core.calc.PressureCalculations
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import com.peldafen.sora.ui.account.type
import com.peldafen.sora.core.maps.DzLayers
import com.peldafen.sora.core.weather.forecastPoint
import com.peldafen.sora.stubs.OpenMeteoStub
import androidx.compose.ui.semantics.SemanticsProperties
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.geo.Dem
import com.peldafen.sora.core.maps.SourceKind
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.NominatimStub
import com.peldafen.sora.stubs.OsrmStub
import com.peldafen.sora.stubs.OverpassStub
import com.peldafen.sora.stubs.RainViewerStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.TileServerStub
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The Map tab as a user works it: the app starts at MainActivity, the user taps the "Map" tab and
 * then the map's tools. The map is MapLibre's stand-in, touched through its view; the outside
 * servers are their stand-ins on [StubServer]. The screen keeps Robolectric's default size: with a size
 * qualifier, a dialog holding a text field never gets idle (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class MapScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = app.appContainer
    /**
     * Started when the test instance is built, so routes added at the start of a test are in place
     * before the activity makes any request.
     */
    private val server = StubServer().start()
    /**
     * The drop zone from dz(), the simulated fixes and the stub data are all centred on this
     * point.
     */
    private val home = GeoPoint(46.0, 8.0)

    /**
     * Deliberately not a rule on its own; it runs inside the chain below, so the chain's finally
     * block comes after it.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /** The database closes once the activity (and the map's view model with its flows) is gone. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // The finally block runs even when the test fails, closing the server and the database
            // once the activity and the view model's flows are gone.
            override fun evaluate() = try { base.evaluate() } finally { server.close(); AppDatabase.closeAndReset() }
        }
    }.around(compose)

    /** Onboarding done, so the app opens on its tabs. */
    @Before fun onboarded() = compose.startApp()

    /**
     * Reads the stored settings on each call, so a check inside settle sees every new write.
     */
    private fun settings() = runBlocking { c.settings.current() }

    /** A fix at [me], location allowed. */
    private fun at(me: GeoPoint) {
        // Permission is granted before the fix is simulated. The 500 m altitude is what the
        // barometer calibration later subtracts from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = me.lat; longitude = me.lon; altitude = 500.0; accuracy = 4f
            // Stamps the fix with the current wall-clock and elapsed-realtime clocks.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** A drop zone at home, made active, as the drop-zone settings would. */
    private fun dz(): Long = runBlocking { c.dropZones.create("Home", home) }

    /** Taps the Map tab and waits for the map's style. */
    private fun openMap() {
        compose.openTab("Map")
        // runCatching swallows the failures of mapView or map while the map view or its map object
        // does not exist yet, counting them as not ready.
        settle { runCatching { map().style != null }.getOrDefault(false) }
    }

    private fun mapView(): MapView {
        // A depth-first search from the decor view that returns the first MapView found.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    /**
     * Relies on getMapAsync calling back before it returns once the map is ready; before that the
     * !! throws, which openMap's runCatching absorbs.
     */
    private fun map(): MapLibreMap { var m: MapLibreMap? = null; mapView().getMapAsync { m = it }; return m!! }

    private fun centre() = map().cameraPosition.target!!.let { GeoPoint(it.latitude, it.longitude) }

    /** The GeoJSON the screen gave one of its map groups. */
    private fun group(name: String): String = (map().style?.getSource("g-$name") as? GeoJsonSource)?.geoJson.orEmpty()

    /** A finger on the map at [p]: a tap, or held for a long press. */
    private fun touch(p: GeoPoint, long: Boolean = false) {
        val view = mapView()
        // Projects the point through the map's current camera to pixel coordinates on the view, so
        // the touch lands where the point is drawn.
        val at = map().projection.toScreenLocation(LatLng(p.lat, p.lon))
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        // For a long press, the main looper's clock moves on 700 ms between down and up while the
        // finger is held.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        // After lifting, 400 ms of looper time let the map's delayed tap handling run before
        // Compose is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    private fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Unlike the log tests' shows, this one does not scroll lazy lists; it only polls with
        // settle and returns the first match.
        settle { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = substring)[0]
    }

    /**
     * onNode fails when more than one clickable node has this text, so it is used only where a
     * label is unique.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun tool(label: String) = compose.onNodeWithContentDescription(label).performScrollTo().performClick()

    /**
     * Opens the overflow, then taps the entry labelled with the action's label, scrolling it into
     * view first.
     */
    private fun more(action: MapAction) {
        compose.onNodeWithContentDescription("More map tools").performClick()
        shows(action.label).performScrollTo().performClick()
    }

    /** Flips the switch on the row of [label]. */
    private fun switchBeside(label: String) = beside(label, isToggleable())

    /** Taps the node matching [what] on the row of [label]. */
    private fun beside(label: String, what: SemanticsMatcher) {
        // A first scroll attempt whose failure is ignored, since the label may not sit inside
        // anything scrollable.
        runCatching { shows(label).performScrollTo() }
        val row = shows(label).fetchSemanticsNode().boundsInRoot
        // Among all nodes matching what, takes the one whose vertical centre is closest to the
        // label's row, e.g. the switch on the same row rather than one two rows down.
        val i = compose.onAllNodes(what).fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - row.center.y) }.index
        compose.onAllNodes(what)[i].performClick()
    }

    /** Types [text] into the open name prompt and saves it (the prompt's button is the last one so named). */
    private fun name(text: String, confirm: String = "Save") {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        // Takes the last match because the same text can also appear behind the prompt; after the
        // route editor's Save at 752, name("Walk") sees two Save buttons and uses the prompt's.
        compose.onAllNodes(hasText(confirm) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /** The shared wait, with the main looper's clock moved on a little at each look (the map's own timers). */
    private fun settle(check: () -> Boolean) = compose.eventually {
        // Each look first moves the looper clock on 10 ms, so waits driven by the map's timers
        // still progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        check()
    }

    /** Answers the picker the screen started last with [uri]. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(compose.activity)
        // Takes the most recent picker request the screen started, which must exist, and replies
        // to it with RESULT_OK and the URI.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun baseOverlayAndHillshadeFromTheLayersSheet() {
        openMap()
        tool("Layers")
        // Each choice is stored (and the sheet redrawn with it) before the next tap, so no tap
        // lands on rows that the previous choice is still moving.
        shows("Topo — OpenTopoMap").performScrollTo().performClick()
        // Waits for the stored base id before the next tap, as the comment above requires.
        settle { settings().mapConfig.baseId == "opentopomap" }
        shows("Place names & borders (Esri)").performScrollTo().performClick()
        settle { settings().mapConfig.overlays.any { o -> o.sourceId == "esri-labels" } }
        switchBeside("Hillshade")
        // Checking all three together shows that the hillshade switch kept the earlier base and
        // overlay choices.
        settle { settings().mapConfig.let { it.baseId == "opentopomap" && it.hillshade && it.overlays.any { o -> o.sourceId == "esri-labels" } } }
        // The map now shows the style built from that choice.
        settle { map().style?.getSource("ov-esri-labels") != null && map().style?.getLayer("hillshade") != null }
        // The rebuilt style's JSON contains the chosen base map's tile host.
        assertTrue(map().style!!.json.contains("opentopomap.org"))
    }

    @Test
    fun layerLooksFromTheLayersSheet() {
        // Starting with no overlays makes the Esri labels the only overlay, which
        // overlays.single() below relies on.
        runBlocking { c.settings.update { it.copy(mapConfig = it.mapConfig.copy(baseId = "opentopomap", overlays = emptyList())) } }
        openMap()
        tool("Layers")
        shows("Place names & borders (Esri)").performScrollTo().performClick()
        // Sets a slider by its SetProgress semantics action on the node described by label,
        // instead of dragging it.
        fun slide(label: String, to: Float) = compose.onNode(hasContentDescription(label) and SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        // Reads one paint property of a style layer as a float, or null while the layer or the
        // property is missing.
        fun paint(layer: String, name: String) = (map().style?.getLayer(layer)?.properties?.get(name) as? JsonPrimitive)?.content?.toFloat()
        // The overlay's look, in settings and in the style the map holds.
        shows("Look of Place names & borders (Esri)").performScrollTo().performClick()
        slide("Opacity", 0.4f)
        // The range allows ±0.01 around the 0.4 that was set, in case the stored value is not
        // exactly 0.4.
        settle { settings().mapConfig.overlays.single().look.opacity in 0.39f..0.41f }
        settle { paint("ov-esri-labels", "raster-opacity")?.let { it in 0.39f..0.41f } == true }
        // Taps the overlay's look row again before opening the base map's look.
        shows("Look of Place names & borders (Esri)").performScrollTo().performClick()
        // The base map's look.
        shows("Base map look").performScrollTo().performClick()
        slide("Saturation", -0.5f)
        settle { settings().mapConfig.baseLook.saturation in -0.51f..-0.49f }
        settle { paint("base", "raster-saturation")?.let { it in -0.51f..-0.49f } == true }
    }

    @Test
    fun customSourceAndMbtilesFromTheLayersSheet() {
        openMap()
        tool("Layers")
        button("Add tile URL / WMS").performScrollTo().performClick()
        // The field is found by its label text together with being editable.
        compose.onNode(hasSetTextAction() and hasText("Tile URL")).performTextReplacement("https://tiles.example/{z}/{x}/{y}.png")
        button("Add").performClick()
        settle { settings().customSources.any { it.url == "https://tiles.example/{z}/{x}/{y}.png" } }
        // A tile URL source is the user's own: it can be removed like an MBTiles pack.
        beside("Custom 1", hasText("Remove") and hasClickAction())
        settle { settings().customSources.isEmpty() }

        // A 4096-byte file of a repeating byte pattern; the test only checks that the stored copy
        // has the same bytes.
        val file = File(app.cacheDir, "chart.mbtiles").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        button("Import MBTiles").performScrollTo().performClick()
        pick(Uri.fromFile(file))
        settle { settings().customSources.any { it.kind == SourceKind.MBTILES } }
        val pack = settings().customSources.single { it.kind == SourceKind.MBTILES }
        // The pack's url is a local path to the imported copy, whose bytes must equal the picked
        // file's.
        assertTrue(File(pack.url).readBytes().contentEquals(file.readBytes()))
        shows(pack.name)

        beside(pack.name, hasText("Remove") and hasClickAction())
        settle { settings().customSources.none { it.kind == SourceKind.MBTILES } }
        // The copy is deleted off the main thread, after the settings change.
        settle { !File(pack.url).exists() }
    }

    @Test
    fun offlineAreaDownloadPauseResumeDelete() {
        val gate = CountDownLatch(1)
        // Each tile response blocks on the latch for up to 10 s, so the download is still running
        // when Pause is tapped; after countDown every tile returns 100 bytes at once.
        server.route("tiles.maps.eox.at", TileServerStub(tile = { _, _, _ -> gate.await(10, TimeUnit.SECONDS); ByteArray(100) }))
        // The chosen base is the only source, with no overlays and no hillshade.
        runBlocking { c.settings.update { it.copy(mapConfig = it.mapConfig.copy(baseId = "eox-s2-2016", overlays = emptyList(), hillshade = false)) } }
        dz()
        openMap()
        tool("Offline")
        shows("Offline maps")
        // The only text field in the sheet names the new area.
        compose.onNode(hasSetTextAction()).performTextReplacement("Home area")
        button("Download").performScrollTo().performClick()
        shows("Pause").performScrollTo().performClick()
        gate.countDown()
        shows("Resume").performScrollTo().performClick()
        // Shown once the resumed download has finished.
        shows("Ready offline", substring = true)
        assertTrue(server.requests.any { it.host == "tiles.maps.eox.at" })
        button("Delete").performScrollTo().performClick()
        settle { compose.onAllNodesWithText("Ready offline", substring = true).fetchSemanticsNodes().isEmpty() }
        // The area is gone from the repository's state as well as from the screen.
        assertTrue(c.offlineMaps.areas.value.isEmpty())
    }

    @Test
    fun rainRadarOverlayToggles() {
        server.route(RainViewerStub.HOST, RainViewerStub(listOf(1_000L, 1_600L), now = { 2_000L }))
        openMap()
        tool("Layers")
        // The switch beside "Rain radar" turns the radar layer on.
        switchBeside("Rain radar")
        settle { map().style?.getSource("rt-radar") != null }
        assertTrue(server.requests.any { it.host == RainViewerStub.HOST })
        switchBeside("Rain radar")
        settle { map().style?.getSource("rt-radar") == null }
    }

    @Test
    fun patternSpotAndExitWindFromTheDropZoneForecast() {
        // The stubbed forecast at home gives a 10 kt wind that the pattern, spot and wind arrow
        // are worked out from.
        server.route(OpenMeteoStub.HOST, OpenMeteoStub().put(forecastPoint(home.lat, home.lon, windKt = 10.0)))
        dz()
        // Conditions for the active drop zone are fetched and stored before the map opens, so the
        // map starts with a forecast.
        runBlocking { c.conditions.refresh(c.dropZones.active()!!, settings().weatherModel) }
        // An absent or unparsable group counts as having no features, so checks inside settle just
        // wait.
        fun features(name: String) = runCatching { FeatureCollection.fromJson(group(name)).features().orEmpty() }.getOrDefault(emptyList())
        fun labels() = features("markers").filter { it.hasProperty("label") }.map { it.getStringProperty("label") }
        fun lines(name: String) = features(name).mapNotNull { (it.geometry() as? LineString)?.coordinates() }
        fun windArrow() = features("overlay").count { it.hasProperty("color") && it.getStringProperty("color") == DzLayers.CYAN }
        // Parses the number of seconds in front of " s between groups" from the matching node's
        // text.
        fun seconds() = Regex("(\\d+) s between groups").find(shows("s between groups", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString())!!.groupValues[1].toInt()
        openMap()
        // On by default: the landing pattern (its entry point, and its line ending on the target)
        // and the exit-altitude wind's arrow (shaft and head).
        settle { "Pattern entry" in labels() && windArrow() == 2 }
        // With the spot off there is exactly one dashed line, the pattern: 4 coordinates ending
        // within 1 m of home.
        val pattern = lines("dashed").single()
        assertEquals(4, pattern.size)
        assertTrue(GeoMath.distanceM(GeoPoint(pattern.last().latitude(), pattern.last().longitude()), home) < 1.0)
        assertTrue("Exit" !in labels())

        tool("Layers")
        switchBeside("Spot: exit, opening and jump run")
        // The exit and opening points, the 6 km jump run line beside the pattern, and its figures.
        settle { labels().containsAll(listOf("Exit", "Open")) && lines("dashed").size == 2 }
        val run = lines("dashed").first { it.size == 2 }.map { GeoPoint(it.latitude(), it.longitude()) }
        // The run line's two ends are 6000 m apart, within 10 m.
        assertEquals(6000.0, GeoMath.distanceM(run[0], run[1]), 10.0)
        val before = seconds()

        switchBeside("Wind at exit altitude")
        switchBeside("Landing pattern")
        switchBeside("Spot: exit, opening and jump run")
        // With all three off only the drop zone's own label remains, and the dashed and overlay
        // groups are empty.
        settle { labels() == listOf("Home") && features("dashed").isEmpty() && features("overlay").isEmpty() }

        // Three times the separation between groups in Settings: more seconds between exits.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openTab("Today")
        compose.tap("Settings")
        compose.tap("Spot planner")
        compose.type("Separation between groups (m)", "900")
        settle { settings().groupSeparationM == 900 }
        // Two backs leave the Spot planner and then Settings before the map is opened again.
        repeat(2) { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        openMap()
        tool("Layers")
        // The spot was switched off at 606, so it has to be switched on again.
        switchBeside("Spot: exit, opening and jump run")
        settle { seconds() > before }
        // Allows the new figure to be up to 2 s below three times the old one, to absorb rounding
        // of whole seconds.
        assertTrue(seconds() >= 3 * before - 2)
    }

    @Test
    fun hazardsAroundTheDropZoneAreRefreshedAndShown() {
        val north = GeoMath.destination(home, 0.0, 1000.0)
        // A power line starting 1 km north of home and running 500 m east.
        val line = listOf(north, GeoMath.destination(north, 90.0, 500.0)).map { it.lat to it.lon }
        OverpassStub.HOSTS.forEach { server.route(it, OverpassStub(listOf(OverpassStub.Way(1, mapOf("power" to "minor_line"), line)))) }
        // Terrain rises 1000 m per degree of latitude from 400 m at home, so the stored terrain
        // grid is not flat.
        server.route(ElevationStub.OPEN_METEO_HOST, ElevationStub { lat, _ -> 400.0 + (lat - home.lat) * 1000 })
        val id = dz()
        openMap()
        tool("Layers")
        button("Refresh hazards").performScrollTo().performClick()
        shows("Hazards updated from OpenStreetMap")
        assertEquals(listOf("Minor power line"), runBlocking { c.geo.observeHazards(id).first() }.map { it.name })
        // The refresh also stores a terrain grid for the drop zone.
        assertTrue(runBlocking { c.geo.terrainGrid(id) } != null)
        settle { group("hazards").contains("LineString") }
    }

    @Test
    fun dropZoneEditor() {
        openMap()
        more(MapAction.DZ)
        button("Create DZ at map centre").performClick()
        name("Home", confirm = "Create")
        // Creating the drop zone here makes it active, with the name typed into the prompt.
        settle { runBlocking { c.dropZones.active() }?.name == "Home" }
        val id = runBlocking { c.dropZones.active()!!.id }
        // The editor offers the drop zone's tools once the screen's view model has it.
        shows("Move DZ pin")

        // 200 m east of the camera's centre, where the pin is then moved by a tap.
        val moved = GeoMath.destination(centre(), 90.0, 200.0)
        button("Move DZ pin").performClick()
        touch(moved)
        // The stored longitude must match the tapped point within a millionth of a degree.
        settle { Math.abs(runBlocking { c.dropZones.get(id)!!.longitude } - moved.lon) < 1e-6 }

        val target = GeoMath.destination(centre(), 0.0, 100.0)
        button("Target").performClick()
        touch(target)
        settle { runBlocking { c.dropZones.get(id)!!.targetLat } != null }

        button("Landing area").performClick()
        // A right triangle with 300 m legs running east and north from the target.
        val ring = listOf(target, GeoMath.destination(target, 90.0, 300.0), GeoMath.destination(target, 0.0, 300.0))
        ring.forEach { touch(it) }
        button("Save").performClick()
        name("Main field")
        settle { runBlocking { c.dropZones.areas(id) }.any { it.name == "Main field" } }
        settle { group("areas").contains("Main field") }

        // A tap inside the area offers to delete it.
        touch(GeoMath.destination(GeoMath.destination(target, 0.0, 50.0), 90.0, 50.0))
        button("Delete").performClick()
        settle { runBlocking { c.dropZones.areas(id) }.isEmpty() }
    }

    @Test
    fun searchFindsCoordinatesWithoutNetworkAndAnAddressOnline() {
        server.route(NominatimStub.HOST, NominatimStub(listOf(
            NominatimStub.Place("Lac Bleu", 46.11, 7.52, "Lac Bleu, Arolla, Valais, Switzerland", "natural", "water"),
        )))
        openMap()
        tool("Search")
        // Decimal degrees, degrees-minutes-seconds, UTM and MGRS, each recognised locally as
        // coordinates.
        for (q in listOf("46.5, 7.25", "46°30'00\"N 7°15'00\"E", "32T 365000 5150000", "31N EA 00000 00000")) {
            compose.onNode(hasSetTextAction()).performTextReplacement(q)
            shows("Coordinates")
        }
        // None of the four coordinate queries may reach the geocoder.
        assertTrue(server.requests.none { it.host == NominatimStub.HOST })
        compose.onNode(hasSetTextAction()).performTextReplacement("lac bleu")
        button("Search").performClick()
        shows("Lac Bleu").performClick()
        // Picking the result centres the camera on the place's coordinates.
        settle { centre().let { Math.abs(it.lat - 46.11) < 1e-6 && Math.abs(it.lon - 7.52) < 1e-6 } }
    }

    @Test
    fun targetFinderShowsRangeAndBearingAndNavigates() {
        // The terrain rises to 1200 m a kilometre north of home.
        server.route(ElevationStub.TERRARIUM_HOST, ElevationStub { lat, _ -> if (lat > home.lat + 0.01) 1200.0 else 500.0 })
        // The fix is set before the map opens and delivered again afterwards, once the screen has
        // opened.
        at(home)
        openMap()
        at(home)
        tool("Go to")
        shows("Target finder")
        // 2000 m due north of home, where the stubbed terrain is already at 1200 m.
        val p = GeoMath.destination(home, 0.0, 2000.0)
        compose.onNode(hasSetTextAction()).performTextReplacement("%.6f, %.6f".format(java.util.Locale.US, p.lat, p.lon))
        val units = settings().units
        // Range and bearing are formatted with the app's own Units helpers in the user's units, so
        // the check holds for either unit setting.
        shows("From you: ${Units.distance(2000.0, units)} at ${Units.bearing(0.0)}", substring = true)
        // The target's height, decoded from the elevation tiles.
        shows("Elevation ${Units.altitudeFromMeters(1200.0, units)}", substring = true)
        // The field is cleared before the same point is entered again in MGRS.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNode(hasSetTextAction()).performTextReplacement(Coordinates.format(p, CoordFormat.MGRS))
        shows("From you: ${Units.distance(2000.0, units)} at ${Units.bearing(0.0)}", substring = true)

        compose.onNodeWithText("Bearing & distance").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("90")
        // The distance is typed in the user's altitude unit: 1000 m, or 3280.84 ft, which is the
        // same distance.
        fields[1].performTextReplacement(if (units.altitude == com.peldafen.sora.core.calc.AltitudeUnit.METERS) "1000" else "3280.84")
        shows("From you: ${Units.distance(1000.0, units)} at ${Units.bearing(90.0)}", substring = true)
        button("Navigate").performClick()
        // Navigate publishes the target on the map bus; it must lie 1000 m from home, within 1 m.
        val target = c.mapBus.target.value!!
        assertEquals(1000.0, GeoMath.distanceM(home, target.point), 1.0)
        shows("Target")
    }

    @Test
    fun measureADistanceAndAnArea() {
        dz()
        openMap()
        tool("Measure")
        // Measurement starts at the camera's centre, where the first tap lands.
        val a = centre()
        val b = GeoMath.destination(a, 90.0, 1000.0)
        touch(a)
        touch(b)
        shows("Distance ", substring = true)
        touch(GeoMath.destination(b, 0.0, 1000.0))
        // Half a square kilometre, give or take the pixels the taps landed on.
        shows(" ha", substring = true).assert(hasText("Area 4", substring = true) or hasText("Area 50", substring = true))
    }

    @Test
    fun drawAWaypointARouteAndAnArea() {
        dz()
        openMap()
        tool("Add")
        // The waypoint is placed at the map centre instead of by a tap.
        button("Or use the map centre (+)").performClick()
        name("Pin")
        settle { runBlocking { c.places.observeAll().first() }.any { it.name == "Pin" && it.placeType == PlaceType.WAYPOINT } }

        val centre = centre()
        tool("Add")
        button("New route").performClick()
        touch(centre)
        // A two-point route from the centre to 500 m north-east.
        touch(GeoMath.destination(centre, 45.0, 500.0))
        button("Save").performClick()
        name("Walk")
        settle { runBlocking { c.places.observeAll().first() }.any { it.name == "Walk" && it.placeType == PlaceType.ROUTE } }

        tool("Add")
        button("New area").performClick()
        // Three corners 300 m north, east and south of the centre.
        listOf(0.0, 90.0, 180.0).forEach { touch(GeoMath.destination(centre, it, 300.0)) }
        button("Save").performClick()
        name("Field")
        settle { runBlocking { c.places.observeAll().first() }.any { it.name == "Field" && it.placeType == PlaceType.AREA } }
        settle { group("placemarks").contains("Field") }
    }

    @Test
    fun contoursFromElevationTilesAndAnHgtImport() {
        // Height rises 2000 m per degree of latitude northward from 400 m at home, so the contour
        // lines run east–west.
        server.route(ElevationStub.TERRARIUM_HOST, ElevationStub { lat, _ -> 400.0 + (lat - home.lat) * 2000 })
        dz()
        openMap()
        more(MapAction.TERRAIN)
        switchBeside("Show contour lines")
        settle { settings().showContours }
        // Home (the map's centre) lies on the 400 m line, a labelled one at the 20 m interval.
        settle { group("contours").contains("LineString") && group("contours").contains(Units.altitudeFromMeters(400.0, settings().units)) }

        // The file is named after the elevation tile that covers home, so the import replaces the
        // height there.
        val name = Dem.hgtName(home)
        val file = File(app.cacheDir, "$name.hgt")
        // 1201 × 1201 samples, each the value 1234 written big-endian in two bytes, giving a flat
        // tile at 1234 m.
        file.outputStream().buffered().use { out -> repeat(1201 * 1201) { out.write(1234 shr 8); out.write(1234 and 0xFF) } }
        button("Import own elevation (.hgt / .zip)").performClick()
        pick(Uri.fromFile(file))
        shows("Imported: $name.hgt", substring = true)
        // With the network not allowed, the height at home must come from the imported tile.
        assertEquals(1234.0, runBlocking { c.elevation.elevation(home, allowNetwork = false) }!!, 0.01)
    }

    @Test
    fun coordinateGrid() {
        // The grid starts hidden in MGRS, so the Grid action is what turns it on.
        runBlocking { c.settings.update { it.copy(coordFormat = "MGRS", showGrid = false) } }
        dz()
        openMap()
        more(MapAction.GRID)
        settle { settings().showGrid }
        settle { group("grid").contains("LineString") }
        // Kept to check that switching to decimal degrees redraws the grid along different lines.
        val utm = group("grid")
        // In degrees the grid is drawn along other lines.
        runBlocking { c.settings.update { it.copy(coordFormat = "DD") } }
        settle { group("grid").let { it.contains("LineString") && it != utm } }
    }

    @Test
    fun workspacesSaveApplyAndDelete() {
        // The state to capture: grid shown and the OpenTopoMap base.
        runBlocking { c.settings.update { it.copy(showGrid = true, mapConfig = it.mapConfig.copy(baseId = "opentopomap")) } }
        dz()
        openMap()
        more(MapAction.WORKSPACES)
        button("Save current view").performClick()
        name("Alps")
        shows("Alps")
        button("Close").performClick()

        // Both values are changed, so applying the workspace has to restore both.
        runBlocking { c.settings.update { it.copy(showGrid = false, mapConfig = it.mapConfig.copy(baseId = "osm-standard")) } }
        more(MapAction.WORKSPACES)
        shows("Alps").performClick()
        settle { settings().let { it.showGrid && it.mapConfig.baseId == "opentopomap" } }

        more(MapAction.WORKSPACES)
        // Deletes the only saved workspace, which leaves the empty-list message.
        button("Delete").performClick()
        shows("None saved yet.")
    }

    @Test
    fun footRouteToALongPressedPoint() {
        // Road one runs 600 m east of home and road two 800 m north from there, so the route is
        // 1400 m through 3 points.
        val mid = GeoMath.destination(home, 90.0, 600.0)
        val b = GeoMath.destination(mid, 0.0, 800.0)
        server.route(OsrmStub.HOST, OsrmStub(listOf(
            OsrmStub.Road(listOf(home, mid).map { it.lat to it.lon }),
            OsrmStub.Road(listOf(mid, b).map { it.lat to it.lon }),
        )))
        at(home)
        dz()
        openMap()
        // The long press at b opens the point menu holding the foot-route action.
        touch(b, long = true)
        button("Route here on foot").performClick()
        shows("Route ${Units.distance(1400.0, settings().units)}", substring = true)
        val target = c.mapBus.target.value!!
        assertEquals("Route on foot", target.name)
        assertEquals(3, target.path.size)
    }

    @Test
    fun gpsAndSensorsBoardFedBySatellitesAndTheBarometer() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        // A pressure sensor is added to the shadow sensor manager so the board has a barometer to
        // read.
        shadowOf(sm).addSensor(baro)
        at(home)
        openMap()
        more(MapAction.GNSS)
        shows("GPS & sensors")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The eighth argument is usedInFix: true for the GPS satellite and false for the Galileo
        // one, giving one used of two in view.
        shadowOf(lm).simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 30f, 200f, true, true, false, false, 0f, false, 0f).build())
        shows("1 used / 2 in view", substring = true)
        compose.onNodeWithContentDescription("Sky plot of 2 satellites").assertExists()

        // A fresh fix at 500 m is sent for the calibration to use.
        at(home)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(floatArrayOf(1000f))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        shows("Barometer: 1000.0 hPa")
        button("Calibrate to GPS").performScrollTo().performClick()
        settle { c.baroOffset.value != null }
        // The offset is the GPS altitude minus the standard-atmosphere altitude for 1000 hPa.
        assertEquals(500.0 - PressureCalculations.isaAltitudeMeters(1000.0), c.baroOffset.value!!, 0.01)
        // "Read from map" takes the height of the terrain under the fix from the elevation tiles.
        server.route(ElevationStub.TERRARIUM_HOST, ElevationStub { _, _ -> 700.0 })
        button("Read from map").performScrollTo().performClick()
        // The terrain height of 700 m replaces the GPS altitude in the same difference.
        settle { Math.abs(c.baroOffset.value!! - (700.0 - PressureCalculations.isaAltitudeMeters(1000.0))) < 0.01 }
    }

    @Test
    fun pictureCalibratedOnTwoPointsIsSavedAsAnOverlay() {
        val png = File(app.cacheDir, "chart.png")
        // A blank 200 × 100 PNG is enough to calibrate, since the test only places points on it.
        png.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        dz()
        openMap()
        more(MapAction.PICTURE)
        pick(Uri.fromFile(png))
        shows("Mark the same point", substring = true)
        // The dialog's content is the last root, above the activity's own.
        val dialog = compose.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }
        // Each point: dragged to its place on the picture (left), tapped on the chart (right).
        fun point(x: Float, chartX: Float = x + 0.5f) = dialog.performTouchInput {
            swipe(Offset(width * x, height * 0.5f), Offset(width * (x + 0.05f), height * 0.55f), 300)
            click(Offset(width * chartX, height * 0.5f))
        }
        point(0.1f)
        // The map reports a tap once no second tap can follow.
        shows("Second point")
        button("Second point").performClick()
        // A drag on the chart pans it, so the same spot on the screen is another place.
        dialog.performTouchInput { swipe(Offset(width * 0.8f, height * 0.5f), Offset(width * 0.6f, height * 0.5f), 300) }
        // Tapping the chart at 0.6 is the same screen spot as the first point, but the pan above
        // has made it another place.
        point(0.3f, chartX = 0.6f)
        shows("Done")
        button("Done").performClick()
        name("Old chart")
        // The calibrated picture is saved under the typed name and confirmed by a message.
        shows("Added picture “Old chart”")
    }
}
