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
    private val gate = CountDownLatch(1)
    private val tiles = TileServerStub(tile = { _, _, _ -> gate.await(10, TimeUnit.SECONDS); ByteArray(100) })
    private val server = StubServer().route("tiles.maps.eox.at", tiles).start()

    @After fun stop() = server.close()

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
        val (n, s, e, w) = listOf(46.05, 46.0, 8.05, 8.0)
        val errors = mutableListOf<String>()
        maps.download("Home DZ", n, s, e, w, 10, 12, style.uri, "Sentinel-2", { errors += it })

        val area = maps.areas.value.single()
        assertEquals("Home DZ", area.meta.name)
        assertTrue(area.downloading)
        // The engine gets the frozen style from the local style server, not the live file.
        assertTrue(File(styles.getStyleDir(), styles.frozenName(area.meta.tag)).isFile)

        maps.pause(area.id)
        gate.countDown()
        idleUntil("the pause") { maps.areas.value.single().let { !it.downloading && it.required > 0 } }
        shadowOf(Looper.getMainLooper()).idle()
        val paused = maps.areas.value.single()
        assertFalse(paused.complete)

        maps.resume(area.id)
        idleUntil("completion") { maps.areas.value.single().complete }
        // Style plus every tile of the box at z10..12.
        val total = 1 + TileMath.tileCount(n, s, e, w, 10, 12)
        assertEquals(total, maps.areas.value.single().required)
        assertEquals(total - 1, server.requests.count { it.host == "tiles.maps.eox.at" }.toLong())
        assertTrue(errors.isEmpty())

        maps.delete(area.id)
        assertTrue(maps.areas.value.isEmpty())
        assertFalse(styles.hasFrozen(area.meta.tag))
    }
}
