/*
 * Drives GeoDataRepository against an in-memory Room database and a local StubServer that answers
 * requests by host with scripted responses. Each test inserts a drop zone through the DAO, routes
 * hosts to handlers, calls refreshHazards or refreshTerrain, and reads results back through
 * observeHazards, hazardShapes or terrainGrid. Routes can be replaced after start, and the first
 * test uses this to make the working mirror fail partway through. Fixtures are laid out with
 * GeoMath.destination from one fixed point, so their distances and bearings are given in metres.
 */
package com.peldafen.sora.core.geo

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.PointsCodec
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.OverpassStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Hazards and terrain around a drop zone, fetched from Overpass and the elevation API and kept in Room. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GeoDataRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance per test method, so each test gets its own empty database and
     * hazards cannot leak between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    /**
     * Records the requests it receives; the terrain test counts them by path.
     */
    private val server = StubServer()
    private val home = GeoPoint(46.0, 8.0)

    /**
     * Runs after each test, including failed ones, so the server and the database are closed
     * either way.
     */
    @After fun close() { server.close(); db.close() }

    /**
     * Returns a two-point straight way from from, lengthM metres along bearing, as the (lat, lon)
     * pairs the Overpass stub takes. For example, starting 1500 m north with bearing 90 and 2000 m
     * gives a segment running east, 1500 m north of home.
     */
    private fun line(from: GeoPoint, bearing: Double, lengthM: Double) =
        listOf(from, GeoMath.destination(from, bearing, lengthM)).map { it.lat to it.lon }

    /**
     * Ways 1 to 3 lie within 3.5 km of home and are the ones the test expects stored; way 4 starts
     * 12 km out and way 5 is a road, so both must be left out.
     */
    private val ways = listOf(
        OverpassStub.Way(1, mapOf("power" to "line"), line(GeoMath.destination(home, 0.0, 1500.0), 90.0, 2000.0)),
        OverpassStub.Way(2, mapOf("waterway" to "river"), line(GeoMath.destination(home, 180.0, 3000.0), 90.0, 2000.0)),
        // A lake, closed on itself, with its name.
        OverpassStub.Way(3, mapOf("natural" to "water", "name" to "Lac Bleu"),
            listOf(0.0, 90.0, 180.0, 270.0, 0.0).map { GeoMath.destination(GeoMath.destination(home, 45.0, 2500.0), it, 200.0) }.map { it.lat to it.lon }),
        // Too far away to matter.
        OverpassStub.Way(4, mapOf("power" to "line"), line(GeoMath.destination(home, 0.0, 12_000.0), 90.0, 2000.0)),
        // Not a hazard the query asks for.
        OverpassStub.Way(5, mapOf("highway" to "primary"), line(home, 90.0, 1000.0)),
    )

    /**
     * Inserts a drop zone at home and reads it back, so the returned entity carries the generated
     * id the repository calls need.
     */
    private suspend fun dz(): DropZoneEntity {
        val id = db.dropZoneDao().insert(DropZoneEntity(name = "Home", latitude = home.lat, longitude = home.lon, elevationM = 400.0))
        return db.dropZoneDao().get(id)!!
    }

    @Test
    fun hazardsAreFetchedStoredAndKeptOnFailure() = runBlocking {
        // The first mirror is down; the next one answers.
        server.route("overpass-api.de") { StubServer.Response(503, "busy", "text/plain") }
            .route("lz4.overpass-api.de", OverpassStub(ways)).start()
        val repo = GeoDataRepository(db)
        val dz = dz()
        // A user-drawn hazard triangle; observeHazards does not return it (three results below)
        // but hazardShapes counts it (four).
        db.landingAreaDao().insert(LandingAreaEntity(dzId = dz.id, name = "Trees", kind = AreaKind.HAZARD.name,
            pointsJson = PointsCodec.encode(listOf(home, GeoMath.destination(home, 90.0, 50.0), GeoMath.destination(home, 0.0, 50.0)))))

        // true means some mirror answered; the 503 from the first host has to lead on to lz4 for
        // this to pass.
        assertTrue(repo.refreshHazards(dz))
        val stored = repo.observeHazards(dz.id).first().sortedBy { it.name }
        // Sorted by name so insertion order does not matter; the lake keeps its name tag, while
        // the unnamed ways get names derived from their tags.
        assertEquals(listOf("Lac Bleu", "Power line", "River"), stored.map { it.name })
        // Only the lake's ring, whose first and last points coincide, is stored as closed.
        assertEquals(listOf(true, false, false), stored.map { it.closed })
        // Both the lake and the river become WATER.
        assertEquals(listOf("WATER", "POWER_LINE", "WATER"), stored.map { it.kind })
        // The hazard engine sees the OSM hazards and the user's own hazard area.
        assertEquals(4, repo.hazardShapes(dz.id).size)

        // With every mirror failing, the cache stays as it was.
        server.route("lz4.overpass-api.de") { null }
        // A null handler makes the last mirror fail too, so the refresh reports false.
        assertFalse(repo.refreshHazards(dz))
        // The three OSM hazards from the first refresh are still there, so a failed fetch leaves
        // the cache as it was.
        assertEquals(3, repo.observeHazards(dz.id).first().size)
    }

    @Test
    fun nothingMappedIsStillRecordedAsFetched() = runBlocking {
        server.route("overpass-api.de", OverpassStub(emptyList())).start()
        val repo = GeoDataRepository(db)
        val dz = dz()
        assertTrue(repo.refreshHazards(dz))
        // A successful fetch with no ways stores one placeholder row, which is how an empty area
        // differs from one never fetched.
        assertEquals(listOf("(none mapped)"), repo.observeHazards(dz.id).first().map { it.name })
        // The placeholder has no points, so it adds no geometry for the hazard engine.
        assertTrue(repo.hazardShapes(dz.id).none { it.points.isNotEmpty() })
    }

    @Test
    fun terrainGridFollowsTheElevationService() = runBlocking {
        // A plane rising 10 000 m per degree of latitude and 5 000 m per degree of longitude from
        // 400 m at home, so any grid value can be checked against the exact formula.
        fun ground(lat: Double, lon: Double) = 400.0 + (lat - home.lat) * 10_000 + (lon - home.lon) * 5_000
        server.route(ElevationStub.OPEN_METEO_HOST, ElevationStub(::ground)).start()
        val repo = GeoDataRepository(db)
        val dz = dz()
        // The existing comment's 225 samples in batches of at most 100 means 100 + 100 + 25, which
        // is three elevation requests.
        assertTrue(repo.refreshTerrain(dz))
        val grid = repo.terrainGrid(dz.id)!!
        // A point 3 km out at bearing 30, so the grid is checked away from its centre.
        val p = GeoMath.destination(home, 30.0, 3000.0)
        assertEquals(ground(p.lat, p.lon), grid.elevationAt(p.lat, p.lon)!!, 0.5)
        // 225 points go out in batches of at most 100.
        assertEquals(3, server.requests.count { it.path == "/v1/elevation" })
    }
}
