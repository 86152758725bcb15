package com.peldafen.sora.core.links

import android.net.Uri
import java.util.Locale

/**
 * Helpers for opening maps / navigation / weather links in external apps.
 * All functions build URI strings.
 */
object ExternalLinks {

    /** Open a point on OpenStreetMap in the browser. */
    fun mapsPoint(lat: Double, lon: Double): String =
        "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=17/%.6f/%.6f"
            .format(Locale.US, lat, lon, lat, lon)

    /** Walking directions on the OpenStreetMap website (OSRM foot routing). */
    fun walkingDirectionsWeb(
        lat: Double,
        lon: Double,
        fromLat: Double? = null,
        fromLon: Double? = null,
    ): String {
        // '%%' emits a literal '%', so "%2C" is an encoded ','. If either origin coordinate is
        // null, the route names only the destination.
        val origin = if (fromLat != null && fromLon != null)
            "%.6f%%2C%.6f".format(Locale.US, fromLat, fromLon) else ""
        // The leading "%3B" is an encoded ';' separating origin and destination. For 12.5, 77.6
        // this gives "%3B12.500000%2C77.600000".
        val dest = "%%3B%.6f%%2C%.6f".format(Locale.US, lat, lon)
        return "https://www.openstreetmap.org/directions?engine=fossgis_osrm_foot" +
            "&route=$origin$dest"
    }

    /** Generic `geo:` URI for any maps app. */
    fun geoUri(lat: Double, lon: Double, label: String): String =
        "geo:%.6f,%.6f?q=%.6f,%.6f(%s)".format(Locale.US, lat, lon, lat, lon, Uri.encode(label))

    /** Rough "is this point in India" test (bounding box). */
    fun isIndia(lat: Double, lon: Double): Boolean =
        lat in 6.0..37.5 && lon in 68.0..97.5

    // IMD radar and satellite pages.
    const val IMD_RADAR = "https://mausam.imd.gov.in/responsive/radar.php"
    const val IMD_SATELLITE = "https://mausam.imd.gov.in/responsive/satellite.php"
}
