/*
 * Writes a two-fix track as GPX and KML with TrackExport and parses each result with the JDK DOM
 * parser. Malformed XML, such as an unescaped & or < from the drop zone name, therefore fails at
 * parse time. The assertions then read names, points, heights, times and coordinates from the DOM.
 */
package com.peldafen.sora.core.io

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** A jump's track as GPX and KML: well-formed files with one point per fix, heights in metres MSL. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TrackExportTest {

    /**
     * The name holds & and <, which must be escaped for the files to parse at all.
     */
    private val jump = JumpEntity(id = 1, jumpNumber = 42, startedAt = 0, dzName = "Sora & Co <DZ>")
    /**
     * The second fix has no MSL height and comes 1.5 s after the first; the height fallback and
     * the millisecond time are checked below.
     */
    private val track = listOf(
        TrackPointEntity(jumpId = 1, timeMillis = 0, latitude = 46.1, longitude = 7.2, gpsAltitudeMslM = 4500.0,
            aglM = 4000.0, verticalSpeedMps = -50.0, groundSpeedMps = 10.0, phase = "FREEFALL"),
        TrackPointEntity(jumpId = 1, timeMillis = 1500, latitude = 46.2, longitude = 7.3, gpsAltitudeMslM = null,
            aglM = 1000.0, verticalSpeedMps = -5.0, groundSpeedMps = 8.0, phase = "CANOPY"),
    )

    /**
     * Returns the root element; any XML syntax error throws here and fails the test.
     */
    private fun parse(text: String) =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(text.byteInputStream()).documentElement

    @Test
    fun gpxAndKmlHoldTheTrack() {
        val gpx = parse(TrackExport.gpx(jump, track, dzElevationM = 480.0))
        // textContent is unescaped, so this equality shows that & and < were escaped in the file
        // and decode back to the raw name.
        assertEquals("Jump #42 Sora & Co <DZ>", gpx.getElementsByTagName("name").item(0).textContent)
        val pts = gpx.getElementsByTagName("trkpt")
        assertEquals(2, pts.length)
        val second = pts.item(1) as Element
        // Latitude is written with seven decimals.
        assertEquals("46.2000000", second.getAttribute("lat"))
        // No GPS height on the second fix: AGL plus the field elevation.
        assertEquals("1480.0", second.getElementsByTagName("ele").item(0).textContent)
        // timeMillis 1500 is written as UTC with milliseconds.
        assertEquals("1970-01-01T00:00:01.500Z", second.getElementsByTagName("time").item(0).textContent)
        // The fix's phase is carried in desc.
        assertEquals("CANOPY", second.getElementsByTagName("desc").item(0).textContent)

        val kml = parse(TrackExport.kml(jump, track, dzElevationM = 480.0))
        val coords = kml.getElementsByTagName("coordinates").item(0).textContent.trim().lines()
        // Each tuple is longitude,latitude,height on its own line, and the second uses the same
        // fallback, 1000 + 480 = 1480.0.
        assertEquals(listOf("7.2000000,46.1000000,4500.0", "7.3000000,46.2000000,1480.0"), coords)
        // absolute makes the heights read as metres above sea level, matching the MSL values
        // written.
        assertTrue(kml.getElementsByTagName("altitudeMode").item(0).textContent == "absolute")
    }
}
