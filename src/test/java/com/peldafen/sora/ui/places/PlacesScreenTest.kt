package com.peldafen.sora.ui.places

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.points
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.openTab
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The places jobs from the Map tab's "Places" sheet and a place's detail page: folders, import,
 * share, editing and picture overlays.
 */
// The default screen: with a size qualifier a dialog holding a text field never idles under
// Robolectric (robolectric/robolectric#8460).
@RunWith(AndroidJUnit4::class)
class PlacesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Nothing leaves this machine; elevation lookups find no server and stay empty.
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() {
        server.close()
        AppDatabase.closeAndReset()
    }

    private fun add(type: PlaceType, name: String, vararg pts: PlacePoint) = runBlocking { c.places.add(type, name, pts.toList()) }

    /** Onboarding done, then the Map tab. */
    private fun openMap() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.startApp()
        rule.openTab("Map")
    }

    /** The map's "Places" action. */
    private fun openPlaces() {
        openMap()
        rule.onNodeWithContentDescription("Places").performClick()
        rule.eventually { rule.shown("Search places") }
    }

    /** Taps the control described as [description] once the list has redrawn it. */
    private fun tapWhenShown(description: String) {
        rule.eventually { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    private fun nameDialog(text: String, confirm: String) {
        rule.onNode(hasText("Name") and hasSetTextAction()).performTextReplacement(text)
        rule.onNode(hasText(confirm) and hasClickAction()).performClick()
    }

    @Test
    fun browsesFoldersAndPlaces() {
        add(PlaceType.WAYPOINT, "Windsock", PlacePoint(46.002, 7.0))
        val landing = add(PlaceType.AREA, "Landing", PlacePoint(46.0, 7.0), PlacePoint(46.0, 7.001), PlacePoint(46.001, 7.001))
        openPlaces()
        rule.onNodeWithContentDescription("New folder").performClick()
        nameDialog("Drop zones", "Save")
        // The folders and the places come from two queries: both are in before a place is opened.
        rule.eventually { rule.shown("Drop zones (0)") && rule.shown("My places (2)") }

        // Landing moves to the new folder from its page.
        rule.onAllNodesWithText("Details")[0].performClick()
        rule.tap("Folder: My places")
        rule.tap("Move to Drop zones")
        rule.eventually { rule.shown("Folder: Drop zones") }
        // Navigating to it hands the target to the recorder service's guidance, back on the map.
        rule.onNodeWithText("Navigate").performScrollTo().performClick()
        assertEquals("Landing", c.mapBus.target.value?.name)
        assertEquals(TrackRecorderService.ACTION_GUIDE, shadowOf(rule.activity.application).nextStartedService.action)
        rule.eventually { rule.shown("Drop zones (1)") }

        // A hidden folder takes its places off the map, and back on.
        fun onMap() = runBlocking { c.places.observeVisible().first() }.map { it.id }
        rule.onNodeWithContentDescription("Hide Drop zones").performClick()
        rule.eventually { landing !in onMap() }
        tapWhenShown("Show Drop zones")
        rule.eventually { landing in onMap() }

        rule.onNode(hasText("Search places") and hasSetTextAction()).performTextReplacement("wind")
        // One row left (the map's guidance bar still names Landing), and no empty folder.
        rule.eventually { !rule.shown("Drop zones (1)") && rule.onAllNodesWithText("Details").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Windsock").assertExists()
    }

    @Test
    fun importsAFileAsAFolderAndRefusesAnUnknownOne() {
        val gpx = File(rule.activity.cacheDir, "ridge.gpx").apply {
            writeText("""<gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><metadata><name>Ridge walk</name></metadata>
                <wpt lat="46.5" lon="7.9"><name>Summit</name></wpt>
                <rte><name>Approach</name><rtept lat="46.49" lon="7.88"/><rtept lat="46.5" lon="7.9"/></rte></gpx>""")
        }
        // A zip with neither a KML nor a shapefile in it.
        val notes = File(rule.activity.cacheDir, "notes.zip")
        ZipOutputStream(notes.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write("hello".toByteArray()) }
        openPlaces()
        fun pick(file: File) {
            rule.onNodeWithContentDescription("Import", substring = true).performClick()
            val shadow = shadowOf(rule.activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(gpx)
        rule.eventually { rule.shown("Ridge walk (2)") }
        rule.onNodeWithText("Summit").assertExists()
        rule.onNodeWithText("Approach").assertExists()
        pick(notes)
        rule.eventually { rule.shown("Couldn't import: Unrecognised file type") }
    }

    @Test
    fun sharesAFolderAsAFile() {
        add(PlaceType.WAYPOINT, "Hangar", PlacePoint(46.0, 7.0))
        openPlaces()
        tapWhenShown("Folder actions")
        rule.onNodeWithText("Share / export…").performClick()
        // The dialog opens once the folder's places are read from the database.
        rule.eventually { rule.shown("Export “My places”") }
        rule.onNodeWithText("GPX", substring = true).performClick()
        rule.onNodeWithText("Share").performClick()
        var chooser: Intent? = null
        rule.eventually { shadowOf(rule.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${rule.activity.packageName}.files", uri.authority)
        // The provider's "cache" root is the cache folder.
        assertEquals("/cache/exports/My places.gpx", uri.path)
        assertTrue(File(rule.activity.cacheDir, "exports/My places.gpx").readText().contains("<name>Hangar</name>"))
    }

    @Test
    fun editsAPlaceOnItsPage() {
        val id = add(PlaceType.ROUTE, "Walk in",
            PlacePoint(46.0, 7.0, 1000.0), PlacePoint(46.001, 7.0, 1001.0), PlacePoint(46.002, 7.001, 1002.0))
        openPlaces()
        rule.tap("Details")
        rule.eventually { rule.shown("Elevation profile") }
        // The route's length and its profile.
        assertTrue(rule.onAllNodesWithText("247 m").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithContentDescription("Elevation profile of Walk in").assertExists()

        fun stored() = runBlocking { c.places.get(id) }
        rule.onNodeWithContentDescription("Rename").performClick()
        nameDialog("Walk out", "Rename")
        rule.eventually { stored()?.name == "Walk out" }
        rule.onNodeWithContentDescription("More actions").performClick()
        rule.onNodeWithText("Reverse direction").performClick()
        rule.eventually { stored()!!.points.first().lat == 46.002 }
        rule.onNodeWithContentDescription("More actions").performClick()
        rule.onNodeWithText("Convert to area").performClick()
        rule.eventually { stored()!!.placeType == PlaceType.AREA }
        rule.onNodeWithContentDescription("More actions").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.eventually { stored() == null }
    }

    @Test
    fun managesAPictureOverlay() {
        val png = File(rule.activity.cacheDir, "chart.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val corners = listOf(GeoPoint(46.01, 7.0), GeoPoint(46.01, 7.01), GeoPoint(46.0, 7.01), GeoPoint(46.0, 7.0))
        runBlocking { c.places.addOverlay("Chart", Uri.fromFile(png), corners) }
        openPlaces()
        fun stored() = runBlocking { c.places.observeOverlays().first() }
        rule.eventually { rule.shown("Pictures on the map") }
        rule.onNodeWithText("Pictures on the map").performScrollTo()
        rule.onNodeWithContentDescription("Hide Chart").performClick()
        rule.eventually { !stored().single().visible }
        tapWhenShown("Show Chart")
        rule.eventually { stored().single().visible }
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        rule.eventually { stored().single().opacity in 0.39f..0.41f }
        val file = File(stored().single().filePath)
        rule.onNodeWithText("Delete").performClick()
        // The row goes first, then the picture's file.
        rule.eventually { stored().isEmpty() && !file.exists() }
    }

    /** The map's "Record" opens the recorder panel, whose start goes to the recording service. */
    @Test
    fun startsARecordingFromTheMap() {
        // Record among the toolbar's quick actions, in reach on the narrow test screen.
        runBlocking { c.settings.update { it.copy(quickActions = listOf("PLACES", "RECORD")) } }
        openMap()
        rule.onNodeWithContentDescription("Record").performClick()
        rule.onNode(hasText("Name (optional)") and hasSetTextAction()).performTextReplacement("Hill walk")
        rule.onNodeWithText("Start recording").performClick()
        val start = shadowOf(rule.activity.application).nextStartedService
        assertEquals(TrackRecorderService.ACTION_RECORD, start.action)
        assertEquals("Hill walk", start.getStringExtra(TrackRecorderService.EXTRA_NAME))
    }

    /** The map's Places sheet, then the only place's "Details". */
    private fun openPage() {
        openPlaces()
        rule.tap("Details")
    }

    private fun stored(id: Long) = runBlocking { c.places.get(id) }!!

    @Test
    fun movesAPointOfARoute() {
        val id = add(PlaceType.ROUTE, "Ridge", PlacePoint(46.0, 7.0, 1000.0), PlacePoint(46.001, 7.0, 1001.0))
        openPage()
        rule.eventually { rule.shown("Edit points (2)") }
        rule.tap("Edit points (2)")
        rule.onNodeWithText("2 · ", substring = true).performScrollTo().performClick()
        rule.onNode(hasText("Coordinates") and hasSetTextAction()).performTextReplacement("46.002, 7.003")
        rule.tap("Move")
        rule.eventually { stored(id).points[1].let { it.lat == 46.002 && it.lon == 7.003 } }
        // The other point stays; with no elevation to be had, the moved one keeps its old one.
        assertEquals(listOf(PlacePoint(46.0, 7.0, 1000.0), PlacePoint(46.002, 7.003, 1001.0)), stored(id).points)
    }

    @Test
    fun setsAndClearsAWaypointsProximityAlert() {
        val id = add(PlaceType.WAYPOINT, "Windsock", PlacePoint(46.002, 7.0))
        openPage()
        val radius = Units.distance(100.0, runBlocking { c.settings.current() }.units)
        rule.eventually { rule.shown(radius) }
        rule.tap(radius)
        rule.eventually { stored(id).alertRadiusM == 100.0 }
        // The recorder service's alerts read the waypoints that have a radius.
        assertEquals(listOf(id), runBlocking { c.places.alertWaypoints() }.map { it.id })
        rule.tap("Off")
        rule.eventually { stored(id).alertRadiusM == null }
    }

    /** A photo taken with the recorder's camera shows on its waypoint's page. */
    @Test
    fun showsAPhotoWaypointsPhoto() {
        val vm = PlacesViewModel(c)
        val file = vm.newPhotoFile()
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking { vm.addPhotoWaypoint(file, "Windsock", GeoPoint(46.002, 7.0)) {} }
        openPage()
        rule.eventually { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().isNotEmpty() }
        // Narrower than the page, the photo is drawn at its own height: the decoded 40×30 bitmap.
        assertEquals(30, rule.onNodeWithContentDescription("Photo").fetchSemanticsNode().size.height)
    }
}
