/*
 * Reads and writes GPX 1.1 text for parsed places. Reading parses the bytes as XML, checks that
 * the root is gpx, and turns each wpt into a waypoint, each rte into a route or area, and each trk
 * into a track with all its segments merged. Writing emits waypoints, then routes and areas, then
 * tracks, whatever the input order, so a round trip regroups places by type. Areas are written as
 * closed rings tagged with a type element, which reading recognises and reopens.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.io.IOException
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.xml.sax.SAXException

internal object GpxFormat {

    /**
     * Throws UnsupportedFileException when the root element is not gpx; the other declared
     * exceptions come from parsing.
     */
    @Throws(UnsupportedFileException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
    fun read(bytes: ByteArray, fallbackName: String): ImportResult {
        val root = Xml.parse(bytes)
        if (root.tag != "gpx") throw UnsupportedFileException("Not a GPX file")
        // The collection name prefers metadata/name, then a name directly under the root, then the
        // caller's fallback.
        val name = root.kid("metadata")?.kidText("name") ?: root.kidText("name") ?: fallbackName
        val out = mutableListOf<ParsedPlace>()

        // A waypoint without a parseable lat and lon is skipped, not imported at 0,0.
        root.kids("wpt").forEach { el ->
            val pos = el.point() ?: return@forEach
            out.add(ParsedPlace(PlaceType.WAYPOINT, el.kidText("name") ?: "Waypoint", listOf(pos), el.desc(), el.color()))
        }
        root.kids("rte").forEach { el ->
            var pts = el.kids("rtept").mapNotNull { it.point() }
            // The type check ignores case. The trim below needs more than three points: a triangle
            // exported as A,B,C,A comes back as A,B,C, but a two-point area exported as A,B,A
            // keeps its repeat.
            val isArea = el.kidText("type")?.equals("area", true) == true
            // An area is stored as a closed ring repeating its first point; drop the duplicate.
            if (isArea && pts.size > 3 && pts.first().lat == pts.last().lat && pts.first().lon == pts.last().lon) pts = pts.dropLast(1)
            // An rte with no usable points still yields a place, with an empty point list.
            out.add(ParsedPlace(if (isArea) PlaceType.AREA else PlaceType.ROUTE, el.kidText("name") ?: "Route", pts, el.desc(), el.color()))
        }
        root.kids("trk").forEach { el ->
            val pts = el.kids("trkseg").flatMap { seg -> seg.kids("trkpt").mapNotNull { it.point() } }
            out.add(ParsedPlace(PlaceType.TRACK, el.kidText("name") ?: "Track", pts, el.desc(), el.color()))
        }
        return ImportResult(name, out)
    }

    /**
     * Returns null when lat or lon is missing or not a number; elevation stays null when absent or
     * not numeric.
     */
    private fun Element.point(): PlacePoint? {
        val lat = getAttribute("lat").toDoubleOrNull() ?: return null
        val lon = getAttribute("lon").toDoubleOrNull() ?: return null
        return PlacePoint(lat, lon, kidText("ele")?.toDoubleOrNull(), Iso8601.parse(kidText("time")))
    }

    /**
     * Falls back from desc to cmt, and gives an empty string when neither exists.
     */
    private fun Element.desc(): String = kidText("desc") ?: kidText("cmt") ?: ""

    /** Reads the first color, or else DisplayColor, found under <extensions>. */
    private fun Element.color(): String? {
        val ext = kid("extensions") ?: return null
        // A color that normalizes to null does not end the search, so DisplayColor is tried next.
        ext.descendants("color").firstOrNull()?.textContent?.let { Colors.normalize(it)?.let { c -> return c } }
        ext.descendants("DisplayColor").firstOrNull()?.textContent?.let { return Colors.normalize(it) }
        return null
    }

    /**
     * The metadata time is the moment of writing, so two exports of the same places differ.
     */
    fun write(name: String, places: List<ParsedPlace>): String {
        val sb = StringBuilder()
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        sb.append("""<gpx version="1.1" creator="Sora" xmlns="http://www.topografix.com/GPX/1/1" xmlns:gpx_style="http://www.topografix.com/GPX/gpx_style/0/2">""").append('\n')
        sb.append("  <metadata><name>${Xml.esc(name)}</name><time>${Iso8601.format(System.currentTimeMillis())}</time></metadata>").append('\n')
        // Each waypoint needs at least one point, and only the first is written; waypoint colors
        // are not written.
        places.filter { it.type == PlaceType.WAYPOINT }.forEach { place ->
            val p = place.points.first()
            sb.append("  <wpt ${p.latLon()}>")
            p.appendPointBody(sb)
            sb.append("<name>${Xml.esc(place.name)}</name>")
            if (place.description.isNotBlank()) sb.append("<desc>${Xml.esc(place.description)}</desc>")
            sb.append("</wpt>").append('\n')
        }
        places.filter { it.type == PlaceType.ROUTE || it.type == PlaceType.AREA }.forEach { place ->
            sb.append("  <rte><name>${Xml.esc(place.name)}</name>").append('\n')
            if (place.description.isNotBlank()) sb.append("    <desc>${Xml.esc(place.description)}</desc>").append('\n')
            if (place.type == PlaceType.AREA) sb.append("    <type>area</type>").append('\n')
            appendStyle(sb, place.color)
            // Closes the ring by repeating the first point, e.g. area A,B,C becomes A,B,C,A; an
            // area therefore needs at least one point.
            val pts = if (place.type == PlaceType.AREA) place.points + place.points.first() else place.points
            pts.forEach { p ->
                sb.append("    <rtept ${p.latLon()}>")
                p.appendPointBody(sb)
                sb.append("</rtept>").append('\n')
            }
            sb.append("  </rte>").append('\n')
        }
        places.filter { it.type == PlaceType.TRACK }.forEach { place ->
            sb.append("  <trk><name>${Xml.esc(place.name)}</name>").append('\n')
            if (place.description.isNotBlank()) sb.append("    <desc>${Xml.esc(place.description)}</desc>").append('\n')
            appendStyle(sb, place.color)
            // A single trkseg holds every point, matching how reading merges segments.
            sb.append("    <trkseg>").append('\n')
            place.points.forEach { p ->
                sb.append("      <trkpt ${p.latLon()}>")
                p.appendPointBody(sb)
                sb.append("</trkpt>").append('\n')
            }
            sb.append("    </trkseg>").append('\n')
            sb.append("  </trk>").append('\n')
        }
        sb.append("</gpx>").append('\n')
        return sb.toString()
    }

    /**
     * Locale.US keeps a dot as the decimal separator in any default locale.
     */
    private fun PlacePoint.latLon() = "lat=\"%.7f\" lon=\"%.7f\"".format(Locale.US, lat, lon)

    private fun PlacePoint.appendPointBody(sb: StringBuilder) {
        // Elevation is rounded to one decimal; time is written only when set.
        ele?.let { sb.append("<ele>%.1f</ele>".format(Locale.US, it)) }
        t?.let { sb.append("<time>${Iso8601.format(it)}</time>") }
    }

    private fun appendStyle(sb: StringBuilder, color: String?) {
        // Writes nothing when the color is null or fails to normalize; the hex is written without
        // its leading hash.
        val hex = Colors.normalize(color)?.removePrefix("#") ?: return
        sb.append("    <extensions><gpx_style:line><gpx_style:color>$hex</gpx_style:color></gpx_style:line></extensions>").append('\n')
    }
}
