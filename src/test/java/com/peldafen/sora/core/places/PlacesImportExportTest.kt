/*
 * Checks PlacemarkRepository against an in-memory Room database. Four sample files, in GPX, KML,
 * CSV and GeoJSON, are written to the cache directory, imported through file URIs, and compared by
 * content as name, type and point count sorted by name. The GPX folder is then exported in every
 * ExportFormat, and every export except DXF is imported again with importBytes and compared with
 * the original. A zip holding no geodata must be refused with the given message.
 */
package com.peldafen.sora.core.places

import android.app.Application
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.core.places.io.UnsupportedFileException
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Geodata files come in through [PlacemarkRepository.importUri] as a new folder each, and a
 * folder goes out through [PlacemarkRepository.exportToFile] in every format.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PlacesImportExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new in-memory database for each test instance, closed after the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val places = PlacemarkRepository(app) { db }

    @After fun close() = db.close()

    /**
     * Writes the text to a file in the cache directory and returns its file URI.
     */
    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    /**
     * Holds one waypoint with elevation and two routes. The second route is typed "area" and
     * closes its ring by repeating the first point. There is also a three-point track with times,
     * and the metadata name becomes the folder name.
     */
    private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
          <metadata><name>Ridge walk</name></metadata>
          <wpt lat="46.5" lon="7.9"><ele>2100</ele><name>Summit</name></wpt>
          <rte><name>Approach</name><rtept lat="46.49" lon="7.88"/><rtept lat="46.5" lon="7.9"/></rte>
          <rte><name>Meadow</name><type>area</type><rtept lat="46.4" lon="7.8"/><rtept lat="46.4" lon="7.81"/>
            <rtept lat="46.41" lon="7.81"/><rtept lat="46.4" lon="7.8"/></rte>
          <trk><name>Ridge</name><trkseg>
            <trkpt lat="46.50" lon="7.90"><ele>2100</ele><time>2024-06-01T08:00:00Z</time></trkpt>
            <trkpt lat="46.51" lon="7.91"><ele>2150</ele><time>2024-06-01T08:10:00Z</time></trkpt>
            <trkpt lat="46.52" lon="7.92"><ele>2120</ele><time>2024-06-01T08:20:00Z</time></trkpt>
          </trkseg></trk>
        </gpx>"""

    /**
     * The polygon's four coordinates end where they start; the point has an elevation.
     */
    private val kml = """<?xml version="1.0" encoding="UTF-8"?>
        <kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>DZ areas</name>
          <Placemark><name>Landing</name><Polygon><outerBoundaryIs><LinearRing><coordinates>
            7.0,46.0,0 7.01,46.0,0 7.01,46.01,0 7.0,46.0,0
          </coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
          <Placemark><name>Windsock</name><Point><coordinates>7.005,46.005,480</coordinates></Point></Placemark>
        </Document></kml>"""

    /**
     * Semicolon-separated with decimal commas. Tower's elevation is empty, and there is no
     * document name, so the folder is named after the file without its extension.
     */
    private val csv = "name;latitude;longitude;elevation\nHangar;45,501;9,251;210\nTower;45,502;9,252;\nFuel;45,503;9,253;212\n"

    private val geojson = """{"type":"FeatureCollection","features":[
        {"type":"Feature","properties":{"name":"Jump run"},"geometry":{"type":"LineString","coordinates":[[9.1,45.2],[9.2,45.3]]}},
        {"type":"Feature","properties":{"name":"Exit"},"geometry":{"type":"Point","coordinates":[9.15,45.25]}}]}"""

    /**
     * Sorting by name makes the comparison independent of the order in which a format stores
     * places.
     */
    private suspend fun content(folderId: Long) =
        places.inFolder(folderId).sortedBy { it.name }.map { Triple(it.name, it.placeType, it.points.size) }

    @Test
    fun importsEachFileAsAFolderAndExportsIt() = runBlocking {
        val ridge = places.importUri(file("ridge.gpx", gpx))
        assertEquals("Ridge walk", ridge.folderName)
        // Meadow's four route points become three because the repeated closing point is dropped,
        // the same as for the KML ring.
        assertEquals(
            listOf(
                Triple("Approach", PlaceType.ROUTE, 2), Triple("Meadow", PlaceType.AREA, 3),
                Triple("Ridge", PlaceType.TRACK, 3), Triple("Summit", PlaceType.WAYPOINT, 1),
            ),
            content(ridge.folderId!!),
        )
        val areas = places.importUri(file("areas.kml", kml))
        // The closing vertex of the ring is dropped.
        assertEquals(listOf(Triple("Landing", PlaceType.AREA, 3), Triple("Windsock", PlaceType.WAYPOINT, 1)), content(areas.folderId!!))
        val hangars = places.importUri(file("hangars.csv", csv))
        assertEquals("hangars", hangars.folderName)
        assertEquals(listOf("Fuel", "Hangar", "Tower"), content(hangars.folderId!!).map { it.first })
        // The decimal comma in "45,501" is read as 45.501.
        assertEquals(45.501, places.inFolder(hangars.folderId!!).first { it.name == "Hangar" }.points[0].lat, 1e-9)
        val run = places.importUri(file("run.geojson", geojson))
        assertEquals(listOf(Triple("Exit", PlaceType.WAYPOINT, 1), Triple("Jump run", PlaceType.ROUTE, 2)), content(run.folderId!!))
        // Each of the four imports made its own folder.
        assertEquals(4, places.observeFolders().first().size)

        // The GPX folder goes out in every format; all but DXF read back the same.
        val ridgePlaces = places.inFolder(ridge.folderId!!)
        for (format in ExportFormat.entries) {
            val out = places.exportToFile("Ridge walk", ridgePlaces, format)
            // An export is named after the folder with the format's extension.
            assertEquals("Ridge walk.${format.extension}", out.name)
            if (format == ExportFormat.DXF) {
                assertTrue(out.readText().contains("POLYLINE"))
                continue
            }
            // importBytes picks the reader from the file name's extension.
            val back = places.importBytes(out.name, out.readBytes())
            // format.label as the message names the format that failed.
            assertEquals(format.label, content(ridge.folderId!!), content(back.folderId!!))
            val track = places.inFolder(back.folderId!!).first { it.name == "Ridge" }.points
            // The second track point's 2150 m elevation must survive within 0.5 m.
            assertEquals(format.label, 2150.0, track[1].ele!!, 0.5)
            // Point times are compared for every round-tripped format except KML and KMZ.
            if (format != ExportFormat.KML && format != ExportFormat.KMZ) {
                assertEquals(format.label, java.time.Instant.parse("2024-06-01T08:10:00Z").toEpochMilli(), track[1].t)
            }
        }
    }

    @Test
    fun refusesAFileItCannotRead() {
        val zip = File(app.cacheDir, "notes.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write("hello".toByteArray()) }
        // importUri suspends, so runBlocking sits inside the lambda and the exception reaches
        // assertThrows.
        val e = assertThrows(UnsupportedFileException::class.java) { runBlocking { places.importUri(Uri.fromFile(zip)) } }
        assertEquals("Unrecognised file type", e.message)
    }
}
