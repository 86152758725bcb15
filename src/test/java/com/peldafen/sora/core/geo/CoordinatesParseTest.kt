package com.peldafen.sora.core.geo

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The coordinate forms the map search and the target finder resolve without a network. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class CoordinatesParseTest {

    private fun assertAt(lat: Double, lon: Double, p: GeoPoint?, toleranceM: Double = 1.0) {
        assertNotNull(p)
        val d = GeoMath.distanceM(GeoPoint(lat, lon), p!!)
        assert(d <= toleranceM) { "expected $lat,$lon got ${p.lat},${p.lon} ($d m off)" }
    }

    @Test
    fun decimalDegrees() {
        assertAt(28.6139, 77.2090, Coordinates.parse("28.6139, 77.2090"))
        assertAt(-33.8688, 151.2093, Coordinates.parse("-33.8688 151.2093"))
        // Hemisphere letters pick the axes whatever the order.
        assertAt(48.85, -2.35, Coordinates.parse("2.35W 48.85N"))
        assertAt(52.1, 4.3, Coordinates.parse("geo:52.1,4.3"))
        assertNull(Coordinates.parse("95.0, 10.0"))
    }

    @Test
    fun degreesMinutesSeconds() {
        assertAt(48 + 51 / 60.0 + 24 / 3600.0, 2 + 21 / 60.0 + 3 / 3600.0, Coordinates.parse("48°51'24\"N 2°21'03\"E"))
        assertAt(-(33 + 52 / 60.0 + 7.7 / 3600.0), 151 + 12 / 60.0 + 33.5 / 3600.0, Coordinates.parse("33°52′7.7″S, 151°12′33.5″E"))
        // Degrees, minutes and seconds separated only by commas; a lone comma is still a decimal comma.
        assertAt(48 + 51 / 60.0 + 24 / 3600.0, 2 + 21 / 60.0 + 3 / 3600.0, Coordinates.parse("48,51,24N 2,21,03E"))
        assertAt(48 + 5 / 60.0 + 30 / 3600.0, 2 + 21 / 60.0 + 3 / 3600.0, Coordinates.parse("48,5,30N 2,21,03E"))
        assertAt(48.85, 2.35, Coordinates.parse("48,85N 2,35E"))
        // Minutes of 60 or more are not a position.
        assertNull(Coordinates.parse("48°61'00\"N 2°21'03\"E"))
    }

    @Test
    fun utmAndMgrs() {
        // On the equator at zone 31's central meridian (3°E): easting 500 km, northing 0.
        assertAt(0.0, 3.0, Coordinates.parse("31N 500000 0000000"))
        assertAt(0.0, 3.0, Coordinates.parse("31N EA 00000 00000"))
        // Northern-hemisphere point: UTM and MGRS of the same place resolve to it.
        val p = GeoPoint(47.3769, 8.5417)
        val utm = Coordinates.toUtm(p)!!
        assertAt(p.lat, p.lon, Coordinates.parse("%d%c %.0f %.0f".format(java.util.Locale.US, utm.zone, utm.band, utm.easting, utm.northing)))
        assertAt(p.lat, p.lon, Coordinates.parse(Coordinates.toMgrs(p)!!))
        assertAt(p.lat, p.lon, Coordinates.parse(Coordinates.toMgrs(p)!!.replace(" ", "")))
        // Southern hemisphere: the band letter selects the false northing.
        val q = GeoPoint(-33.8688, 151.2093)
        assertAt(q.lat, q.lon, Coordinates.parse(Coordinates.toMgrs(q)!!))
        assertEquals(56, Coordinates.toUtm(q)!!.zone)
    }
}
