package com.peldafen.sora.ui.places

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.PlacemarkRepository
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.core.places.points
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The places jobs through [PlacesViewModel] on the app's own container and database. */
@RunWith(AndroidJUnit4::class)
class PlacesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()
    private val c get() = app.container
    private val vm = PlacesViewModel(c)
    // Terrain heights come from a stand-in: 1000 m at 46°N, 1 m more per 0.001° north.
    private val server = StubServer()
        .route(ElevationStub.TERRARIUM_HOST, ElevationStub { lat, _ -> 1000 + (lat - 46.0) * 1000 })
        .start()

    @After
    fun close() {
        server.close()
        // Each test starts from an empty database.
        AppDatabase.closeAndReset()
    }

    /** Runs the main looper until [get] gives a value that passes [check] (up to 5 s). */
    private fun <T> settle(get: suspend () -> T, check: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = runBlocking { get() }
            if (check(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(20)
        }
    }

    private fun named(name: String): PlacemarkEntity =
        settle({ c.places.observeAll().first().firstOrNull { it.name == name } }) { it != null }!!

    @Test
    fun browsesFoldersAndPlaces() {
        vm.newFolder("Drop zones")
        val folder = settle({ c.places.observeFolders().first().firstOrNull { it.name == "Drop zones" } }) { it != null }!!
        vm.addWaypoint("Windsock", GeoPoint(46.002, 7.0))
        vm.addShape(PlaceType.AREA, "Landing", listOf(GeoPoint(46.0, 7.0), GeoPoint(46.0, 7.001), GeoPoint(46.001, 7.001)))
        val windsock = named("Windsock")
        assertEquals(PlacemarkRepository.DEFAULT_FOLDER, runBlocking { c.places.observeFolders().first() }.first { it.id == windsock.folderId }.name)
        assertEquals(1002.0, windsock.points.single().ele!!, 1.0)
        val landing = named("Landing")
        assertEquals(PlaceType.AREA, landing.placeType)

        vm.moveToFolder(landing, folder.id)
        settle({ c.places.inFolder(folder.id) }) { it.size == 1 }
        assertEquals(listOf("Landing"), runBlocking { c.places.inFolder(folder.id) }.map { it.name })

        // A hidden folder takes its places off the map, and back on.
        vm.toggleFolder(folder)
        val hidden = settle({ c.places.observeVisible().first().map { it.name } }) { "Landing" !in it }
        assertTrue("Landing" !in hidden && "Windsock" in hidden)
        vm.toggleFolder(folder.copy(visible = false))
        settle({ c.places.observeVisible().first().map { it.name } }) { "Landing" in it }

        assertEquals(listOf("Windsock"), runBlocking { c.places.search("wind") }.map { it.name })
    }

    @Test
    fun editsAPlace() {
        vm.addShape(PlaceType.ROUTE, "Walk in", listOf(GeoPoint(46.0, 7.0), GeoPoint(46.001, 7.0), GeoPoint(46.002, 7.001)))
        val route = named("Walk in")
        // What the detail page shows: the length and an elevation profile over it.
        val stats = PlaceStatsCalculator.compute(route.placeType, route.points)
        assertEquals(246.6, stats.lengthM, 1.0)
        val profile = PlaceStatsCalculator.elevationProfile(route.points)
        assertEquals(listOf(1000.0, 1001.0, 1002.0), profile.map { Math.round(it.y).toDouble() })
        assertEquals(stats.lengthM, profile.last().x, 0.01)

        vm.update(route.copy(name = "Walk out"))
        val renamed = named("Walk out")
        vm.reverse(renamed)
        val reversed = settle({ c.places.get(route.id)!! }) { it.points.first().lat == 46.002 }
        assertEquals(listOf(46.002, 46.001, 46.0), reversed.points.map { it.lat })
        vm.convert(reversed, PlaceType.AREA)
        assertEquals(PlaceType.AREA, settle({ c.places.get(route.id)!!.placeType }) { it == PlaceType.AREA })
        vm.delete(runBlocking { c.places.get(route.id)!! })
        assertEquals(null, settle({ c.places.get(route.id) }) { it == null })
    }

    @Test
    fun sharesAFolderAsAFile() {
        vm.addWaypoint("Hangar", GeoPoint(46.0, 7.0))
        val hangar = named("Hangar")
        vm.share(app, "My places", listOf(hangar), ExportFormat.GPX)
        val chooser = settle({ shadowOf(app).nextStartedActivity }) { it != null }!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(ExportFormat.GPX.mime, send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.files", uri.authority)
        // The provider's "cache" root is the cache folder.
        assertEquals("/cache/exports/My places.gpx", uri.path)
        assertTrue(File(app.cacheDir, "exports/My places.gpx").readText().contains("<name>Hangar</name>"))
    }

    @Test
    fun managesAPictureOverlay() {
        val png = File(app.cacheDir, "chart.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val corners = listOf(GeoPoint(46.01, 7.0), GeoPoint(46.01, 7.01), GeoPoint(46.0, 7.01), GeoPoint(46.0, 7.0))
        vm.addOverlay("Chart", Uri.fromFile(png), corners)
        val overlay = settle({ c.places.observeOverlays().first().firstOrNull() }) { it != null }!!
        assertEquals(corners, overlay.corners)
        assertTrue(File(overlay.filePath).length() == png.length())

        vm.setOverlayOpacity(overlay, 0.4f)
        assertEquals(0.4f, settle({ c.places.observeOverlays().first().single().opacity }) { it == 0.4f }, 0f)
        vm.toggleOverlay(overlay.copy(opacity = 0.4f))
        assertFalse(settle({ c.places.observeOverlays().first().single().visible }) { !it })
        vm.deleteOverlay(overlay)
        assertEquals(0, settle({ c.places.observeOverlays().first().size }) { it == 0 })
        assertFalse(settle({ File(overlay.filePath).exists() }) { !it })
    }
}
