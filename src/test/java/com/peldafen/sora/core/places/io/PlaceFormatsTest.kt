/*
 * Calls PlaceFormats.export and import directly on four ParsedPlaces, one per PlaceType. It checks
 * DXF output as text, a CSV round trip that includes a description spanning two lines, and the
 * refusal of text without coordinate columns.
 */
package com.peldafen.sora.core.places.io

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class PlaceFormatsTest {

    /**
     * Base time in epoch milliseconds; the track's second point is 60 s later.
     */
    private val t0 = 1_700_000_000_000L
    private val places = listOf(
        ParsedPlace(PlaceType.WAYPOINT, "Hangar", listOf(PlacePoint(45.5, 9.25, 210.0))),
        ParsedPlace(PlaceType.ROUTE, "Walk in", listOf(PlacePoint(45.5, 9.25), PlacePoint(45.51, 9.26))),
        ParsedPlace(
            PlaceType.AREA, "Landing area",
            listOf(PlacePoint(45.0, 9.0), PlacePoint(45.0, 9.01), PlacePoint(45.01, 9.01)),
        ),
        ParsedPlace(
            PlaceType.TRACK, "Morning run",
            listOf(PlacePoint(45.2, 9.1, 100.0, t0), PlacePoint(45.21, 9.1, 104.0, t0 + 60_000)),
        ),
    )

    /** DXF lands in the UTM zone of the first point, one layer per kind, areas closed. */
    @Test
    fun exportsDxfInUtmMetres() {
        val dxf = PlaceFormats.export(ExportFormat.DXF, "Trip", places).toString(Charsets.US_ASCII)
        assertTrue(dxf.startsWith("999\nSora export - WGS84 UTM zone 32N"))
        val lines = dxf.lines()
        // Waypoint at 45.5N 9.25E: easting ≈ 519 km, northing ≈ 5 038 km in zone 32.
        val x = lines[lines.indexOf("POINT") + 4].toDouble()
        val y = lines[lines.indexOf("POINT") + 6].toDouble()
        assertEquals(519_500.0, x, 1_000.0)
        assertEquals(5_038_500.0, y, 1_000.0)
        // Route, area and track give three polylines; the waypoint is a POINT.
        assertEquals(3, lines.count { it == "POLYLINE" })
        assertTrue(lines.contains("AREA") && lines.contains("TRACK") && lines.contains("Hangar"))
        assertTrue(dxf.trimEnd().endsWith("EOF"))
    }

    /** A CSV export reads back whole, a description with a line break included. */
    @Test
    fun readsBackItsOwnCsvWithMultilineDescription() {
        // Only the first place gets a description, and that description contains a line break.
        val noted = listOf(places[0].copy(description = "line1\nline2")) + places.drop(1)
        val back = PlaceFormats.import("Trip.csv", PlaceFormats.export(ExportFormat.CSV, "Trip", noted)).places
        assertEquals(noted.map { it.type to it.name }, back.map { it.type to it.name })
        assertEquals("line1\nline2", back[0].description)
        assertEquals(noted.map { it.points.size }, back.map { it.points.size })
        // The track's second elevation, 104 m, must come back within 0.05 m.
        assertEquals(104.0, back[3].points[1].ele!!, 0.05)
    }

    /** A text file without coordinate columns is refused with its reason. */
    @Test
    fun refusesTextWithoutCoordinates() {
        val e = assertThrows(UnsupportedFileException::class.java) {
            PlaceFormats.import("notes.txt", "just some words\nand more".toByteArray())
        }
        assertEquals("Couldn't find latitude/longitude columns", e.message)
    }
}
