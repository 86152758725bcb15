/*
 * Converts KML documents, plain or zipped as KMZ, into an ImportResult of places, picture overlays
 * and warnings, and writes places back out as a KML string. Reading walks the parsed tree three
 * times: once to build a map from style id to colour, once over every Placemark to flatten its
 * geometries into ParsedPlace entries coloured from that map, and once over GroundOverlays to work
 * out their corners and find their picture bytes. Writing emits one shared Style per distinct
 * colour first, so each Placemark can point at it through a styleUrl built from the same
 * normalised colour.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.io.IOException
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.cos
import kotlin.math.sin
import org.w3c.dom.Element
import org.xml.sax.SAXException

/**
 * KML 2.2 reader and writer, including the Google “gx:Track” extension.
 */
object KmlFormat {

    // ── Reading ────────────────────────────────────────────────────────────────

    @Throws(UnsupportedFileException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
    fun readKmz(bytes: ByteArray, fallbackName: String): ImportResult {
        // The whole entry map is passed on to read so that overlay pictures inside the archive can
        // be found.
        val files = Zip.entries(bytes)
        // An entry named doc.kml in any letter case is preferred; otherwise the first entry ending
        // in .kml is used, in whatever order Zip.entries returns them.
        val kml = files.keys.firstOrNull { it.equals("doc.kml", true) }
            ?: files.keys.firstOrNull { it.lowercase(Locale.US).endsWith(".kml") }
            ?: throw UnsupportedFileException("KMZ contains no KML document")
        return read(files.getValue(kml), fallbackName, files)
    }

    @Throws(UnsupportedFileException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
    fun read(bytes: ByteArray, fallbackName: String, files: Map<String, ByteArray>): ImportResult {
        val root = Xml.parse(bytes)
        if (root.tag != "kml") throw UnsupportedFileException("Not a KML file")
        // The title comes from the first Document, else a Folder, else the root itself, but the
        // Placemarks and overlays below are collected from the whole tree.
        val doc = root.kid("Document") ?: root.kid("Folder") ?: root
        val name = doc.kidText("name") ?: fallbackName
        val styles = styleColors(root)
        val places = mutableListOf<ParsedPlace>()
        val warnings = mutableListOf<String>()

        for (pm in root.descendants("Placemark")) {
            val pmName = pm.kidText("name") ?: ""
            val desc = pm.kidText("description")?.let { stripHtml(it) } ?: ""
            // Placemark's own <Style> wins over the referenced <styleUrl>.
            val inline = pm.kid("Style")?.let { styleColor(it) }
            // The styleUrl fragment after '#' is the key into the styles map, which also holds
            // StyleMap ids.
            val color = inline ?: pm.kidText("styleUrl")?.substringAfter('#')?.let { styles[it] }
            // A Placemark with several geometries gives one place each, all sharing its name,
            // description and colour, and a blank name falls back to the geometry type's label.
            for ((type, pts) in geometries(pm)) {
                places += ParsedPlace(type, pmName.ifBlank { type.label }, pts, desc, color)
            }
        }

        val overlays = mutableListOf<ParsedOverlay>()
        for (go in root.descendants("GroundOverlay")) {
            val href = go.kid("Icon")?.kidText("href") ?: continue
            // A LatLonQuad with exactly four corners is used in reverse order; otherwise fall back to LatLonBox.
            val corners = go.descendants("LatLonQuad").firstOrNull()?.kidText("coordinates")?.let { t ->
                val pts = coords(t)
                // KML lists LatLonQuad corners counter-clockwise from the lower left, so reversing
                // them gives NW, NE, SE, SW, the same order latLonBoxCorners returns.
                if (pts.size == 4) listOf(pts[3], pts[2], pts[1], pts[0]).map { Pair(it.lat, it.lon) } else null
            } ?: go.kid("LatLonBox")?.let { latLonBoxCorners(it) } ?: continue
            // An exact path match is tried first, then an entry whose path ends in "/href" or
            // whose path is a suffix of href.
            val bytes = files[href]
                ?: files.entries.firstOrNull { it.key.endsWith("/$href") || href.endsWith(it.key) }?.value
            // Remote http hrefs are kept with null bytes and no warning; an overlay missing its
            // Icon href or usable corners was already skipped above.
            if (bytes == null && !href.startsWith("http")) {
                warnings += "Picture “$href” not found in the file"
            }
            overlays += ParsedOverlay(go.kidText("name") ?: href.substringAfterLast('/'), href, corners, bytes)
        }
        return ImportResult(name, places, overlays, warnings)
    }

    private fun latLonBoxCorners(box: Element): List<Pair<Double, Double>>? {
        val n = box.kidText("north")?.toDoubleOrNull() ?: return null
        val s = box.kidText("south")?.toDoubleOrNull() ?: return null
        val e = box.kidText("east")?.toDoubleOrNull() ?: return null
        val w = box.kidText("west")?.toDoubleOrNull() ?: return null
        val rot = box.kidText("rotation")?.toDoubleOrNull() ?: 0.0
        // cx is the centre latitude and cy the centre longitude; longitudes are scaled by cos(cx)
        // so the rotation works on roughly equal distances and is undone afterwards. For n=10,
        // s=0, e=20, w=10 and no rotation the corners are (10,10), (10,20), (0,20), (0,10).
        val th = Math.toRadians(rot); val cx = (n + s) / 2; val cy = (e + w) / 2
        val k = cos(Math.toRadians(cx))
        fun rotate(lat: Double, lon: Double): Pair<Double, Double> {
            val x = (lon - cy) * k; val y = lat - cx
            val rx = x * cos(th) - y * sin(th); val ry = x * sin(th) + y * cos(th)
            return Pair(cx + ry, cy + rx / k)
        }
        // If any of north, south, east or west is missing or not a number, the caller skips the
        // overlay.
        return listOf(rotate(n, w), rotate(n, e), rotate(s, e), rotate(s, w))
    }

    /** Flattens arbitrary nesting of MultiGeometry/LineString/LinearRing/Polygon/Point/gx:Track/gx:MultiTrack. */
    private fun geometries(e: Element): List<Pair<PlaceType, List<PlacePoint>>> {
        val out = mutableListOf<Pair<PlaceType, List<PlacePoint>>>()
        for (c in e.kids()) when (c.tag) {
            "MultiGeometry" -> out += geometries(c)
            "Point" -> c.kidText("coordinates")?.let { s -> coords(s).take(1).takeIf { it.isNotEmpty() }?.let { out += PlaceType.WAYPOINT to it } }
            "LineString" -> c.kidText("coordinates")?.let { out += PlaceType.ROUTE to coords(it) }
            "Track" -> out += PlaceType.TRACK to gxTrack(c)
            "MultiTrack" -> out += PlaceType.TRACK to c.kids("Track").flatMap { gxTrack(it) }
            "LinearRing" -> c.kidText("coordinates")?.let { out += PlaceType.AREA to openRing(coords(it)) }
            "Polygon" -> c.kid("outerBoundaryIs")?.kid("LinearRing")?.kidText("coordinates")
                ?.let { out += PlaceType.AREA to openRing(coords(it)) }
        }
        return out
    }

    private fun gxTrack(t: Element): List<PlacePoint> {
        // Times are paired with coords by index, so coords beyond the last when get a null time.
        val times = t.kids("when").map { Iso8601.parse(it.textContent) }
        return t.kids("coord").mapIndexedNotNull { i, c ->
            val nums = c.textContent.trim().split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
            // gx:coord holds "lon lat [ele]" separated by spaces, not commas, and an elevation of
            // 0 is kept here, unlike in coords.
            if (nums.size >= 2) PlacePoint(nums[1], nums[0], nums.getOrNull(2), times.getOrNull(i)) else null
        }
    }

    /** KML rings repeat the first vertex at the end; drop it. */
    private fun openRing(pts: List<PlacePoint>): List<PlacePoint> =
        if (pts.size > 3 && pts.first().lat == pts.last().lat && pts.first().lon == pts.last().lon)
            pts.dropLast(1) else pts

    /**
     * Each whitespace-separated token is "lon,lat[,ele]"; tokens with fewer than two numbers are
     * dropped, and an elevation of exactly 0 counts as absent. For "10.5,47.2,0 10.6,47.3,512"
     * this gives (47.2, 10.5, null) and (47.3, 10.6, 512.0).
     */
    internal fun coords(text: String): List<PlacePoint> =
        text.trim().split(Regex("\\s+")).mapNotNull { tok ->
            val parts = tok.split(',').mapNotNull { it.trim().toDoubleOrNull() }
            if (parts.size >= 2) PlacePoint(parts[1], parts[0], parts.getOrNull(2)?.takeIf { it != 0.0 }) else null
        }

    private fun styleColors(root: Element): Map<String, String> {
        val out = HashMap<String, String>()
        for (s in root.descendants("Style")) {
            // Styles without an id cannot be referenced and are skipped; a repeated id keeps the
            // colour of the later one.
            val id = s.getAttribute("id").takeIf { it.isNotEmpty() } ?: continue
            styleColor(s)?.let { out[id] = it }
        }
        // StyleMaps are resolved after all Styles so their "normal" target is already in the map;
        // a StyleMap that points at another StyleMap listed later stays unresolved.
        for (m in root.descendants("StyleMap")) {
            val id = m.getAttribute("id").takeIf { it.isNotEmpty() } ?: continue
            val norm = m.kids("Pair").firstOrNull { it.kidText("key") == "normal" }
                ?.kidText("styleUrl")?.substringAfter('#') ?: continue
            out[norm]?.let { out[id] = it }
        }
        return out
    }

    /**
     * The line colour wins over the fill colour, which wins over the icon colour.
     */
    private fun styleColor(s: Element): String? =
        Colors.fromKml(s.kid("LineStyle")?.kidText("color"))
            ?: Colors.fromKml(s.kid("PolyStyle")?.kidText("color"))
            ?: Colors.fromKml(s.kid("IconStyle")?.kidText("color"))

    /** Replaces tags with spaces and collapses whitespace. */
    private fun stripHtml(s: String): String =
        Regex("\\s+").replace(Regex("<[^>]+>").replace(s, " "), " ").trim()

    // ── Writing ────────────────────────────────────────────────────────────────

    fun write(name: String, places: List<ParsedPlace>): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:gx="http://www.google.com/kml/ext/2.2">""").append("<Document>\n")
        append("<name>").append(Xml.esc(name)).append("</name>\n")
        // Placements with no valid colour use #FF8A00 here and in the styleUrl below, so each
        // styleUrl matches a Style written in this loop.
        val colors = places.map { Colors.normalize(it.color) ?: "#FF8A00" }.distinct()
        for (c in colors) {
            val k = Colors.toKml(c)
            // The fill colour swaps the first two hex digits, the alpha byte in KML's aabbggrr
            // order, for 66 so areas are drawn partly transparent.
            append("""<Style id="c${c.removePrefix("#")}"><IconStyle><color>$k</color></IconStyle><LineStyle><color>$k</color><width>4</width></LineStyle><PolyStyle><color>66${k.substring(2)}</color></PolyStyle></Style>""")
            append('\n')
        }
        for (p in places) {
            append("<Placemark><name>").append(Xml.esc(p.name)).append("</name>")
            val detail = listOfNotNull(
                p.description.takeIf { it.isNotBlank() }?.let(Xml::esc),
                p.photo?.let { """<img src="$it" width="480"/>""" },
            ).joinToString("<br/>")
            if (detail.isNotBlank()) append("<description>").append(Xml.esc(detail)).append("</description>")
            append("<styleUrl>#c").append((Colors.normalize(p.color) ?: "#FF8A00").removePrefix("#")).append("</styleUrl>")
            when (p.type) {
                // Needs at least one point; first() throws on an empty list.
                PlaceType.WAYPOINT -> append("<Point><coordinates>").append(tuple(p.points.first())).append("</coordinates></Point>")
                PlaceType.ROUTE -> append("<LineString><tessellate>1</tessellate><coordinates>")
                    .append(p.points.joinToString(" ") { tuple(it) }).append("</coordinates></LineString>")
                // The first point is appended again to close the ring, the inverse of openRing on
                // reading.
                PlaceType.AREA -> append("<Polygon><outerBoundaryIs><LinearRing><coordinates>")
                    .append((p.points + p.points.first()).joinToString(" ") { tuple(it) })
                    .append("</coordinates></LinearRing></outerBoundaryIs></Polygon>")
                PlaceType.TRACK -> {
                    // A gx:Track needs a time for every coord, so a track with any untimed point
                    // is written as a LineString and reads back as a ROUTE.
                    if (p.points.any { it.t == null }) {
                        append("<LineString><tessellate>1</tessellate><coordinates>")
                            .append(p.points.joinToString(" ") { tuple(it) }).append("</coordinates></LineString>")
                    } else {
                        // All when elements come before all gx:coord elements, and read pairs them
                        // back by index.
                        append("<gx:Track>")
                        if (p.points.any { it.ele != null }) append("<altitudeMode>absolute</altitudeMode>")
                        for (pp in p.points) {
                            append("<when>").append(Iso8601.format(pp.t!!)).append("</when>")
                        }
                        for (pp in p.points) {
                            // A missing elevation is written as 0.0, which the reader keeps as 0.0
                            // rather than null.
                            append(String.format(Locale.US, "<gx:coord>%.7f %.7f %.1f</gx:coord>", pp.lon, pp.lat, pp.ele ?: 0.0))
                        }
                        append("</gx:Track>")
                    }
                }
            }
            append("</Placemark>\n")
        }
        append("</Document></kml>\n")
    }

    /**
     * Coordinates are written longitude first, as KML requires, with seven decimals and the US
     * locale so the decimal mark is always a dot.
     */
    private fun tuple(p: PlacePoint): String =
        if (p.ele != null) String.format(Locale.US, "%.7f,%.7f,%.1f", p.lon, p.lat, p.ele)
        else String.format(Locale.US, "%.7f,%.7f", p.lon, p.lat)
}
