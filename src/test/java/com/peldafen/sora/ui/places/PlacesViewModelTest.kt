package com.peldafen.sora.ui.places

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
import com.peldafen.sora.core.places.points
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * What [PlacesViewModel] adds for the map (waypoints and shapes with terrain heights, a calibrated
 * picture), on the app's own container and database; the places screens are in [PlacesScreenTest].
 */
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

    /** New places take their heights from the terrain; a route's profile runs over its length. */
    @Test
    fun addsPlacesWithTerrainHeights() {
        vm.addWaypoint("Windsock", GeoPoint(46.002, 7.0))
        vm.addShape(PlaceType.ROUTE, "Walk in", listOf(GeoPoint(46.0, 7.0), GeoPoint(46.001, 7.0), GeoPoint(46.002, 7.001)))
        val windsock = named("Windsock")
        assertEquals(PlacemarkRepository.DEFAULT_FOLDER, runBlocking { c.places.observeFolders().first() }.first { it.id == windsock.folderId }.name)
        assertEquals(1002.0, windsock.points.single().ele!!, 1.0)
        val route = named("Walk in")
        val stats = PlaceStatsCalculator.compute(route.placeType, route.points)
        assertEquals(246.6, stats.lengthM, 1.0)
        val profile = PlaceStatsCalculator.elevationProfile(route.points)
        assertEquals(listOf(1000.0, 1001.0, 1002.0), profile.map { Math.round(it.y).toDouble() })
        assertEquals(stats.lengthM, profile.last().x, 0.01)
    }

    @Test
    fun addsAPictureOverlay() {
        val png = File(app.cacheDir, "chart.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val corners = listOf(GeoPoint(46.01, 7.0), GeoPoint(46.01, 7.01), GeoPoint(46.0, 7.01), GeoPoint(46.0, 7.0))
        vm.addOverlay("Chart", Uri.fromFile(png), corners)
        val overlay = settle({ c.places.observeOverlays().first().firstOrNull() }) { it != null }!!
        assertEquals(corners, overlay.corners)
        assertTrue(File(overlay.filePath).length() == png.length())

    }
}
