/*
 * Checks ElevationService on Terrarium tiles served by a StubServer, whose heights come from a
 * cone function. elevation() fetches and decodes a tile and keeps it on disk, so a later instance
 * with allowNetwork = false gives the same value. contours() traces lines at a fixed interval over
 * a box and returns GeoJSON text, with a label on some lines produced by the supplied formatter.
 * The server starts in a field initialiser, so it is running before each test body, and is closed
 * after each test.
 */
package com.peldafen.sora.core.geo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.math.abs

/** Terrain from elevation tiles: Terrarium decoding, contour lines and slope. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TerrainTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Summit of the cone, so the contour lines form rings around this point.
     */
    private val peak = GeoPoint(46.02, 8.02)

    /** A cone 600 m high whose flanks fall 1 m per 10 m. */
    private fun cone(lat: Double, lon: Double) = (600.0 - GeoMath.distanceM(peak, GeoPoint(lat, lon)) / 10).coerceAtLeast(0.0)

    private val server = StubServer().route(ElevationStub.TERRARIUM_HOST, ElevationStub(::cone)).start()

    @After fun stop() = server.close()

    @Test
    fun elevationIsDecodedFromTerrariumTiles() = runBlocking {
        val service = ElevationService(app)
        val p = GeoPoint(46.025, 8.03)
        // Compared to the cone function within 1 m.
        assertEquals(cone(p.lat, p.lon), service.elevation(p)!!, 1.0)
        // The tile is kept on disk, so the value is there offline too.
        server.close()
        // The server is closed by now, so this value can only come from the tile stored by the
        // first instance.
        assertEquals(cone(p.lat, p.lon), ElevationService(app).elevation(p, allowNetwork = false)!!, 1.0)
        // No tile was ever fetched for this point, so offline it yields null.
        assertNull(ElevationService(app).elevation(GeoPoint(10.0, 10.0), allowNetwork = false))
    }

    @Test
    fun contoursFollowTheTerrainAndLabelEveryFifth() = runBlocking {
        val service = ElevationService(app)
        // A box 0.02 degrees on each side around the summit with a 50 m interval; the lambda turns
        // a level such as 500.0 into "500 m".
        val json = service.contours(46.03, 46.01, 8.03, 8.01, 50) { "${it.toInt()} m" }
        assertNotNull(json)
        // Each feature is one line whose coordinates are [lon, lat] pairs, which is why the
        // heights below read it[1] as latitude.
        val features = Json.parseToJsonElement(json!!).jsonObject["features"]!!.jsonArray.map { it.jsonObject }
        val levels = mutableSetOf<Double>()
        features.forEach { f ->
            val coords = f["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
            val label = f["properties"]!!.jsonObject["label"]?.jsonPrimitive?.content
            // Every vertex of a line lies at (about) one elevation; a labelled line names it.
            val heights = coords.map { c -> c.jsonArray.let { cone(it[1].jsonPrimitive.double, it[0].jsonPrimitive.double) } }
            // Snaps the mean to the nearest 50 m, e.g. a mean of 548 gives round(10.96) × 50 =
            // 550.
            val level = Math.round(heights.average() / 50) * 50.0
            // Every vertex must lie within half an interval of that level, so no point may sit
            // closer to a neighbouring level.
            assertTrue("line off its level: ${heights.min()}..${heights.max()}", heights.all { abs(it - level) < 25 })
            // Levels divisible by 250 carry the formatted label, e.g. 500 gives "500 m", while 550
            // has none.
            if (level % 250 == 0.0) assertEquals("${level.toInt()} m", label) else assertNull(label)
            levels += level
        }
        // By the cone formula, 300 m lies 3 km from the peak and 550 m lies 500 m from it, so
        // lines on both sides of the labelled 500 m must appear.
        assertTrue(levels.containsAll(listOf(300.0, 350.0, 500.0, 550.0)))
        // Too wide a view traces nothing.
        assertNull(service.contours(47.0, 45.0, 9.0, 7.0, 50) { "" })
    }
}
