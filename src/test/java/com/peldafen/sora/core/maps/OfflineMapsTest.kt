/*
 * Exercises OfflineMaps as it drives the MapLibre offline engine against a stub tile host. Every
 * tile request blocks on the gate latch, for at most 10 s, so a download stays in progress until a
 * test counts the latch down, and that gives pause a running download to stop. Engine callbacks
 * arrive on the main looper, so the tests keep idling the Robolectric looper while they wait.
 * Separate app runs are simulated by new OfflineMaps instances sharing one MapStyleRepository, and
 * stored() reads the regions the engine holds.
 */
package com.peldafen.sora.core.maps

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.tiles.TileMath
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.TileServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Offline areas: download through the offline engine, pause, resume and delete. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class OfflineMapsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A single count: once counted down, every waiting tile request and every later one returns at
     * once.
     */
    private val gate = CountDownLatch(1)
    /**
     * Each tile answers with a 100-byte body once the gate opens or the 10 s wait runs out.
     */
    private val tiles = TileServerStub(tile = { _, _, _ -> gate.await(10, TimeUnit.SECONDS); ByteArray(100) })
    private val server = StubServer().route("tiles.maps.eox.at", tiles).start()

    @After fun stop() = server.close()

    /**
     * Polls check, idling the main looper between polls and sleeping 20 ms so background threads
     * can progress. After 20 s it fails with the given description.
     */
    private fun idleUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadPauseResumeDelete() = runBlocking {
        val styles = MapStyleRepository(app)
        val maps = OfflineMaps(app, styles)
        val style = styles.build(MapLayerConfig(baseId = "eox-s2-2016"), emptyList())
        // Destructures the four doubles into north, south, east and west.
        val (n, s, e, w) = listOf(46.05, 46.0, 8.05, 8.0)
        val errors = mutableListOf<String>()
        // Zooms 10 to 12 over the box; any error the download reports is collected and must stay
        // empty.
        maps.download("Home DZ", n, s, e, w, 10, 12, style.uri, "Sentinel-2", { errors += it })

        // The area is listed as soon as download returns, before any tile has arrived.
        val area = maps.areas.value.single()
        assertEquals("Home DZ", area.meta.name)
        assertTrue(area.downloading)
        // The engine gets the frozen style from the local style server, not the live file.
        assertTrue(File(styles.getStyleDir(), styles.frozenName(area.meta.tag)).isFile)

        maps.pause(area.id)
        // The gate is opened only after the pause, so blocked tile requests can finish and the
        // engine can report that it has stopped.
        gate.countDown()
        // required > 0 shows the engine has counted the resources before pausing.
        idleUntil("the pause") { maps.areas.value.single().let { !it.downloading && it.required > 0 } }
        // One more idle runs any callbacks posted after the pause was seen.
        shadowOf(Looper.getMainLooper()).idle()
        val paused = maps.areas.value.single()
        assertFalse(paused.complete)

        maps.resume(area.id)
        idleUntil("completion") { maps.areas.value.single().complete }
        // Style plus every tile of the box at z10..12.
        val total = 1 + TileMath.tileCount(n, s, e, w, 10, 12)
        assertEquals(total, maps.areas.value.single().required)
        // The style comes from the local style server, so only tiles reach the tile host; the Int
        // count is widened to Long to match total.
        assertEquals(total - 1, server.requests.count { it.host == "tiles.maps.eox.at" }.toLong())
        assertTrue(errors.isEmpty())

        maps.delete(area.id)
        assertTrue(maps.areas.value.isEmpty())
        // Deleting the area also removes its frozen style.
        assertFalse(styles.hasFrozen(area.meta.tag))
    }

    /**
     * Returns the region ids written by the callback, so callers rely on onList having run before
     * the return.
     */
    private fun stored(): List<Long> {
        var ids = emptyList<Long>()
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) { ids = offlineRegions!!.map { it.id } }
            override fun onError(error: String) = throw AssertionError(error)
        })
        return ids
    }

    /**
     * Each [OfflineMaps] stands for one run of the app. An earlier run's style server keeps its port
     * here, so the next run serves the frozen style at another URL, and resuming the area recreates
     * it. Returns that run, paused, with the area's new id.
     */
    private suspend fun recreatedInASecondRun(styles: MapStyleRepository): Pair<OfflineMaps, Long> {
        val style = styles.build(MapLayerConfig(baseId = "eox-s2-2016"), emptyList())
        val first = OfflineMaps(app, styles)
        // Any download error fails the test at once.
        first.download("Home DZ", 46.05, 46.0, 8.05, 8.0, 10, 12, style.uri, "Sentinel-2", { throw AssertionError(it) })
        val id = first.areas.value.single().id
        // The area is paused before the second run starts.
        first.pause(id)
        // refresh loads the areas stored by the earlier run.
        val second = OfflineMaps(app, styles).apply { refresh() }
        second.resume(id)
        val recreated = second.areas.value.single().id
        // Both regions are stored now, the predecessor first.
        assertEquals(listOf(id, recreated), stored())
        second.pause(recreated)
        return second to recreated
    }

    @Test
    fun aRecreationLeftUnfinishedStillReplacesItsPredecessor() = runBlocking {
        val styles = MapStyleRepository(app)
        // The gate is still shut here, so the recreation has not finished.
        val (_, recreated) = recreatedInASecondRun(styles)
        // The app closed before the recreation completed: the next run shows the area once.
        val third = OfflineMaps(app, styles).apply { refresh() }
        // The next run lists only the recreated area, not its predecessor.
        assertEquals(listOf(recreated), third.areas.value.map { it.id })
        third.resume(recreated)
        gate.countDown()
        idleUntil("completion") { third.areas.value.singleOrNull()?.complete == true }
        // After completion exactly one region is left in the engine, the one the area list shows.
        assertEquals(listOf(third.areas.value.single().id), stored())
    }

    @Test
    fun deletingAnAreaStillBeingRecreatedDeletesItsPredecessor() = runBlocking {
        val (second, recreated) = recreatedInASecondRun(MapStyleRepository(app))
        second.delete(recreated)
        // Deleting the recreation removes the predecessor's region too, leaving none.
        assertEquals(emptyList<Long>(), stored())
    }
}
