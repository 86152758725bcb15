/*
 * Checks that MapStyleRepository.build turns a MapLayerConfig and a list of custom sources into a
 * style file, which each test parses back as JSON. A StubServer answers the base style on the tile
 * host, and the server is closed after every test. The tests cover three cases. One merges a
 * vector base with an overlay and hillshade and checks the layer order. One has a base that is
 * unavailable until first fetched and afterwards served from a cached copy. One has a raster base
 * and an MBTiles overlay, each with its own opacity.
 */
package com.peldafen.sora.core.maps

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.TileServerStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** The style the map loads names the chosen base, overlays and hillshade. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MapStyleRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer()

    /**
     * A minimal vector style with one source and three layers. "place" is its first symbol layer,
     * so the repository inserts hillshade and overlays just before it, giving the order asserted
     * in the first test.
     */
    private val positron = """{"version":8,"name":"Positron","sources":{"openmaptiles":{"type":"vector","url":"https://tiles.openfreemap.org/planet"}},
        "layers":[{"id":"bg","type":"background"},{"id":"water","type":"fill","source":"openmaptiles","source-layer":"water"},
        {"id":"place","type":"symbol","source":"openmaptiles","source-layer":"place"}]}"""

    /**
     * Closes the stub after each test so that a route started in one test is not left serving
     * during the next.
     */
    @After fun stop() = server.close()

    /**
     * The built style's uri uses the file scheme, so stripping the prefix gives a filesystem path
     * whose text is parsed as one JSON object.
     */
    private fun read(style: BuiltStyle): JsonObject =
        Json.parseToJsonElement(File(style.uri.removePrefix("file://")).readText()).jsonObject

    @Test
    fun vectorBaseWithOverlayAndHillshade() = runBlocking {
        server.route("tiles.openfreemap.org", TileServerStub(styles = mapOf("/styles/positron" to positron))).start()
        // hillshade = true is what adds the "dem" source and the "hillshade" layer, and each
        // overlay id gains the "ov-" prefix as its source id.
        val config = MapLayerConfig(baseId = "ofm-positron", overlays = listOf(OverlaySetting("esri-labels")), hillshade = true)
        val built = MapStyleRepository(app).build(config, emptyList())
        val style = read(built)

        assertTrue(built.baseAvailable)
        assertEquals("ofm-positron", built.base.id)
        // The style takes the app's display name for the base rather than the name inside the
        // fetched style.
        assertEquals("Sora — OpenStreetMap — Light", style["name"]!!.jsonPrimitive.content)
        val sources = style["sources"]!!.jsonObject
        assertTrue("openmaptiles" in sources && "ov-esri-labels" in sources && "dem" in sources)
        assertEquals("terrarium", sources["dem"]!!.jsonObject["encoding"]!!.jsonPrimitive.content)
        // Hillshade then the overlay sit just below the base's first label layer; the app's groups go on top.
        val ids = style["layers"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        // take(5) is the two layers before the first label layer, then hillshade, the overlay, and
        // the label layer itself.
        assertEquals(listOf("bg", "water", "hillshade", "ov-esri-labels", "place"), ids.take(5))
        assertEquals("g-me-label", ids.last())
        // The attribution collects the credits of the overlay and of the terrain source as well as
        // the base's.
        assertTrue(built.attribution.contains("Labels © Esri") && built.attribution.contains("AWS Terrain Tiles"))
    }

    @Test
    fun vectorBaseFallsBackToItsCachedCopyOffline() = runBlocking {
        // One repository serves all three builds, so the copy stored by the successful build is
        // the one read back after the server closes.
        val repo = MapStyleRepository(app)
        val config = MapLayerConfig(baseId = "ofm-positron")
        // Never fetched and no server: the base is unavailable and the map shows only its background.
        val offline = repo.build(config, emptyList())
        assertFalse(offline.baseAvailable)
        // With no style, only the first layer is checked; it is the background alone.
        assertEquals(listOf("background"), read(offline)["layers"]!!.jsonArray.take(1).map { it.jsonObject["id"]!!.jsonPrimitive.content })

        server.route("tiles.openfreemap.org", TileServerStub(styles = mapOf("/styles/positron" to positron))).start()
        // This build fetches the base from the stub and keeps a copy.
        assertTrue(repo.build(config, emptyList()).baseAvailable)
        // From here the tile host cannot be reached.
        server.close()
        // Once fetched, the cached copy serves when the server can't be reached.
        val cached = repo.build(config, emptyList())
        assertTrue(cached.baseAvailable)
        assertTrue(read(cached)["sources"]!!.jsonObject.containsKey("openmaptiles"))
    }

    @Test
    fun rasterBaseKeepsItsLookAndMbtilesOverlayIsReadFromTheFile() = runBlocking {
        val pack = MapSource("file-1", "My chart", SourceKind.MBTILES, "/data/maps/chart.mbtiles", "me", overlay = true, custom = true)
        val config = MapLayerConfig(
            baseId = "osm-standard", baseLook = LayerLook(opacity = 0.5f),
            overlays = listOf(OverlaySetting("file-1", LayerLook(opacity = 0.3f))),
        )
        val style = read(MapStyleRepository(app).build(config, listOf(pack)))
        val sources = style["sources"]!!.jsonObject
        // A raster base becomes a source named "base" whose first tile template is the URL checked
        // here.
        assertEquals("https://tile.openstreetmap.org/{z}/{x}/{y}.png", sources["base"]!!.jsonObject["tiles"]!!.jsonArray[0].jsonPrimitive.content)
        assertEquals("mbtiles:///data/maps/chart.mbtiles", sources["ov-file-1"]!!.jsonObject["url"]!!.jsonPrimitive.content)
        val layers = style["layers"]!!.jsonArray.map { it.jsonObject }
        // Finds a layer by id and returns its raster-opacity as text, so the config's 0.5f is
        // expected as "0.5".
        fun opacity(id: String) = layers.first { it["id"]!!.jsonPrimitive.content == id }["paint"]!!.jsonObject["raster-opacity"]!!.jsonPrimitive.content
        assertEquals("0.5", opacity("base"))
        assertEquals("0.3", opacity("ov-file-1"))
    }
}
