/*
 * Robolectric tests that drive a MapViewModel built on a real AppContainer, with a StubServer
 * answering the outside hosts that each test registers through route. JUnit makes a new instance
 * for every test, so the server, container, store and view model are fresh each time, and close
 * tears them down afterwards. The view model's work finishes asynchronously, so each test starts
 * an action, waits in idleUntil for a visible effect in settings or a state value, and only then
 * asserts.
 */
package com.peldafen.sora.ui.map

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.geo.Dem
import com.peldafen.sora.core.geo.RouteProfile
import com.peldafen.sora.core.maps.SourceKind
import com.peldafen.sora.stubs.NominatimStub
import com.peldafen.sora.stubs.OsrmStub
import com.peldafen.sora.stubs.RainViewerStub
import com.peldafen.sora.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The rules under the map's jobs, through its view model with the outside servers replaced by their
 * stand-ins: source naming and the base that falls back when its pack goes, radar errors and old
 * frames, online search results, routing per profile, and .hgt files that are not terrain.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MapViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val c = AppContainer(app)
    private val store = ViewModelStore()
    /**
     * The view model comes from a provider over store, so store.clear() in close clears it along
     * with the store.
     */
    private val vm = ViewModelProvider(store, viewModelFactory { initializer { MapViewModel(c) } })[MapViewModel::class.java]
    /**
     * Serves as the start of the route test and as the point whose terrain tile the hgt test
     * writes and reads back.
     */
    private val home = GeoPoint(46.0, 8.0)

    /**
     * The database is reset as well, so the next test's container does not reuse this one's open
     * database.
     */
    @After fun close() { store.clear(); server.close(); AppDatabase.closeAndReset() }

    /** Runs the main looper (where the view model works), its clock keeping pace, until [check] holds. */
    private fun idleUntil(what: String, check: () -> Boolean) {
        // This is a real wall-clock limit of 20 s. Each turn advances Robolectric's main-looper
        // clock by 10 ms and runs due tasks, and the real sleep lets any work on other threads
        // move forward before check runs again.
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Blocks on the suspend read so that tests and wait conditions can inspect settings directly.
     */
    private fun settings() = runBlocking { c.settings.current() }

    @Test
    fun customSourceAndMbtilesPack() {
        // A blank name and a padded URL check that the name is generated ("Custom 1") and the URL
        // is trimmed.
        vm.addCustomSource("", " https://tiles.example/{z}/{x}/{y}.png ", 18, overlay = false, offlineAllowed = false)
        idleUntil("the custom source") { settings().customSources.isNotEmpty() }
        val added = settings().customSources.single()
        assertEquals("Custom 1", added.name)
        assertEquals("https://tiles.example/{z}/{x}/{y}.png", added.url)

        // The bytes 0 to 255 repeat through the file, so the byte comparison below catches any
        // copy that is not exact.
        val file = File(app.cacheDir, "chart.mbtiles").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        var done: String? = null
        vm.importMbtiles(Uri.fromFile(file), "Chart", overlay = true) { done = it }
        idleUntil("the import") { done != null }
        assertEquals("Added Chart", done)
        val pack = settings().customSources.single { it.kind == SourceKind.MBTILES }
        assertTrue(pack.overlay)
        // For an MBTILES source, url holds the path of the imported copy, not the picked file.
        assertTrue(File(pack.url).readBytes().contentEquals(file.readBytes()))

        // Removing the pack that is the base falls back to the default base and deletes the copy.
        vm.setBase(pack.id)
        idleUntil("the base") { settings().mapConfig.baseId == pack.id }
        // Waiting for the copy to disappear proves the removal ran, and the base then reads the
        // default "ofm-liberty".
        vm.removeCustomSource(pack)
        idleUntil("the removal") { !File(pack.url).exists() }
        assertEquals("ofm-liberty", settings().mapConfig.baseId)
        assertEquals(listOf(added.id), settings().customSources.map { it.id })
    }

    @Test
    fun radarFramesLoadFromTheRadarService() {
        vm.loadRadar()
        // No RainViewer route is registered yet, so the load fails, an error is set and no frames
        // are published.
        idleUntil("the radar error") { vm.radarError.value != null }
        assertNull(vm.radar.value)

        // With now at 2000, the frame at 9999999999 lies in the future and must be dropped, which
        // leaves 1000 and 1600. The template is built from the last kept frame, 1600.
        server.route(RainViewerStub.HOST, RainViewerStub(listOf(1_000L, 1_600L, 9_999_999_999L), now = { 2_000L }))
        vm.loadRadar()
        idleUntil("the frames") { vm.radar.value != null }
        val frames = vm.radar.value!!
        assertEquals(listOf(1_000L, 1_600L), frames.frames.map { it.time })
        assertEquals("https://tilecache.rainviewer.com/v2/radar/1600/256/{z}/{x}/{y}/2/1_1.png", frames.template(frames.frames.last()))
        assertNull(vm.radarError.value)
    }

    @Test
    fun onlineSearchKeepsPlacesNearAndSaysWhenNothingIsFound() {
        server.route(NominatimStub.HOST, NominatimStub(listOf(
            NominatimStub.Place("Lac Bleu", 46.11, 7.52, "Lac Bleu, Arolla, Valais, Switzerland", "natural", "water"),
            NominatimStub.Place("Bleu Café", 48.85, 2.35, "Bleu Café, Paris"),
        )))
        // Searching near 46.0, 7.5 keeps Lac Bleu about 10 km away and drops the Paris café, so
        // exactly one result remains. Its detail is class and type joined by " · ", then " — " and
        // the display name.
        vm.search("lac bleu", GeoPoint(46.0, 7.5), online = true)
        idleUntil("the address") { !vm.searching.value && vm.searchResults.value.any { it.source == "OpenStreetMap" } }
        val r = vm.searchResults.value.single()
        assertEquals("Lac Bleu", r.name)
        assertEquals("OpenStreetMap", r.source)
        assertEquals("natural · water — Lac Bleu, Arolla, Valais, Switzerland", r.detail)

        // No route matches "nowhere", so the view model has nothing to show and sets the "Nothing
        // found online" message.
        vm.search("nowhere", null, online = true)
        idleUntil("the answer") { !vm.searching.value && vm.searchMessage.value != null }
        assertEquals("Nothing found online", vm.searchMessage.value)
    }

    @Test
    fun footRouteBetweenTwoPoints() {
        val a = home
        // The foot path runs 600 m east and then 800 m north, 1400 m over 3 points. The direct a
        // to b road is the 1000 m hypotenuse, but it is tagged only for cars, so only CAR may take
        // it.
        val mid = GeoMath.destination(a, 90.0, 600.0)
        val b = GeoMath.destination(mid, 0.0, 800.0)
        server.route(OsrmStub.HOST, OsrmStub(listOf(
            OsrmStub.Road(listOf(a, mid).map { it.lat to it.lon }),
            OsrmStub.Road(listOf(mid, b).map { it.lat to it.lon }),
            // A road only cars may use, which would be shorter.
            OsrmStub.Road(listOf(a, b).map { it.lat to it.lon }, setOf("routed-car")),
        )))
        val foot = runBlocking { vm.route(a, b, RouteProfile.FOOT) }!!
        assertEquals(1400.0, foot.distanceM, 2.0)
        assertEquals(3, foot.points.size)
        val car = runBlocking { vm.route(a, b, RouteProfile.CAR) }!!
        assertTrue(car.distanceM < foot.distanceM)
        // A router that finds no route gives none.
        server.route(OsrmStub.HOST) { StubServer.Response(200, """{"code":"NoRoute","routes":[]}""") }
        assertNull(runBlocking { vm.route(a, b, RouteProfile.BIKE) })
    }

    @Test
    fun hgtFilesAreImportedAndReadFirst() {
        // A 3-arc-second tile (1201 × 1201 big-endian heights) at a constant 1234 m.
        val name = Dem.hgtName(home)
        val file = File(app.cacheDir, "$name.hgt")
        // Each height is written high byte first, giving 2 × 1201 × 1201 bytes in all.
        file.outputStream().buffered().use { out -> repeat(1201 * 1201) { out.write(1234 shr 8); out.write(1234 and 0xFF) } }
        // Its name and content are not a terrain tile, so the import must skip it and name it in
        // the message.
        val junk = File(app.cacheDir, "notes.txt").apply { writeText("not terrain") }
        vm.importHgt(listOf(Uri.fromFile(file), Uri.fromFile(junk)))
        idleUntil("the import") { vm.terrainMessage.value != null }
        assertEquals("Imported 1 terrain file · skipped notes.txt", vm.terrainMessage.value)
        assertEquals(listOf("$name.hgt"), vm.importedHgt())
        assertEquals(1234.0, runBlocking { c.elevation.elevation(home, allowNetwork = false) }!!, 0.01)
        assertFalse(File(c.elevation.hgtDir, "notes.txt").exists())

        // A broken file under the same name is skipped and leaves the imported tile as it was.
        file.writeBytes(ByteArray(10))
        // Clearing the message lets the wait below see only the second import's result.
        vm.terrainMessage.value = null
        vm.importHgt(listOf(Uri.fromFile(file)))
        idleUntil("the second import") { vm.terrainMessage.value != null }
        assertEquals("Imported 0 terrain files · skipped $name.hgt", vm.terrainMessage.value)
        assertEquals(listOf("$name.hgt"), vm.importedHgt())
        assertEquals(1234.0, runBlocking { c.elevation.elevation(home, allowNetwork = false) }!!, 0.01)
    }
}
