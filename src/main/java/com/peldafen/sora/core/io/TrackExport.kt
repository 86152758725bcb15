/*
 * Serializes a jump and its track points into GPX 1.1 or KML 2.2 text, writing one line per point
 * in list order. Both formats compute elevation the same way, preferring the recorded GPS
 * altitude. The title is escaped through xml, and GPX timestamps come from isoUtc. Numbers are
 * formatted with Locale.US, so decimals always use a dot.
 */
package com.peldafen.sora.core.io

import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import java.util.Locale

/**
 * GPX/KML serialization of a jump's track. Elevation is emitted metres-AMSL:
 * the GPS altitude when the fix recorded one, otherwise AGL + the DZ field
 * elevation (0 when unknown).
 */
object TrackExport {

    fun gpx(
        jump: JumpEntity,
        points: List<TrackPointEntity>,
        dzElevationM: Double?,
    ): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="Sora" xmlns="http://www.topografix.com/GPX/1/1">""")
        appendLine(
            "  <trk><name>${xml("Jump #${jump.jumpNumber} ${jump.dzName}")}</name>" +
                "<trkseg>"
        )
        // An empty point list still yields a valid document with an empty trkseg.
        for (p in points) {
            // With no GPS altitude, aglM 1200 and dzElevationM 300 give 1500.0; with a null field
            // elevation, the result is 1200.0.
            val ele = p.gpsAltitudeMslM ?: (p.aglM + (dzElevationM ?: 0.0))
            appendLine(
                "    <trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele>".format(
                    Locale.US, p.latitude, p.longitude, ele
                ) +
                    "<time>${isoUtc(p.timeMillis)}</time><desc>${p.phase}</desc></trkpt>"
            )
        }
        appendLine("  </trkseg></trk>")
        append("</gpx>\n")
    }

    fun kml(
        jump: JumpEntity,
        points: List<TrackPointEntity>,
        dzElevationM: Double?,
    ): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2"><Document>""")
        appendLine("<name>${xml("Jump #${jump.jumpNumber} ${jump.dzName}")}</name>")
        appendLine(
            """<Style id="t"><LineStyle><color>ff008cff</color><width>4</width></LineStyle></Style>"""
        )
        appendLine("""<Placemark><name>Track</name><styleUrl>#t</styleUrl><LineString><altitudeMode>absolute</altitudeMode><coordinates>""")
        for (p in points) {
            val ele = p.gpsAltitudeMslM ?: (p.aglM + (dzElevationM ?: 0.0))
            // KML coordinates put longitude before latitude, the reverse of the GPX attribute
            // order.
            appendLine("%.7f,%.7f,%.1f".format(Locale.US, p.longitude, p.latitude, ele))
        }
        appendLine("</coordinates></LineString></Placemark>")
        append("</Document></kml>\n")
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    fun isoUtc(millis: Long): String {
        val f = java.text.SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US
        )
        // Without this line the formatter uses the device time zone, while the literal 'Z' claims
        // UTC.
        f.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return f.format(java.util.Date(millis))
    }
}
