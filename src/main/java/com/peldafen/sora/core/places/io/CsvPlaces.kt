package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.util.Locale

/**
 * CSV both ways. On read, columns are located by name so common layouts
 * (latitude/longitude/name/altitude/time) just work; the delimiter is
 * detected among tab, ';' and ',', and a decimal ',' is accepted.
 *
 * On write, every POINT is one row with repeated type/name/description:
 * `type,name,latitude,longitude,elevation,time,description`.
 *
 * A single coordinates column (e.g. MGRS, UTM or a decimal pair) is also
 * understood and is used when no latitude value is present.
 */
object CsvPlaces {

    /**
     * One data row before grouping; type is null when there is no type column or the cell names no
     * PlaceType, and such rows later become standalone waypoints.
     */
    private data class Row(
        val name: String, val type: PlaceType?, val p: PlacePoint, val desc: String,
    )

    /**
     * Joins quoted multi-line records, drops blank and '#' lines, picks the delimiter, maps
     * columns, parses each row into a Row and then groups consecutive rows into places. Throws
     * UnsupportedFileException when no coordinate column is named and the first body row has fewer
     * than two numeric fields.
     */
    @Throws(UnsupportedFileException::class)
    fun read(text: String, fallbackName: String): ImportResult {
        val lines = records(text).filter { it.isNotBlank() && !it.startsWith("#") }
        if (lines.isEmpty()) return ImportResult(fallbackName, emptyList())

        /**
         * The delimiter is the candidate seen most often in the first five lines, and maxBy keeps
         * the first maximum. For example, "lat;lon" plus "1,5;2,5" counts ';' twice and ',' twice,
         * so ';' wins over ','. With no delimiter at all, tab wins.
         */
        val delim = listOf('\t', ';', ',').maxBy { d -> lines.take(5).sumOf { l -> l.count { it == d } } }
        val rows = lines.map { split(it, delim) }
        val header = rows.first().map { it.trim().lowercase(Locale.US).removeSurrounding("\"") }

        /**
         * Index of the first header cell equal to any alias, or -1.
         */
        fun col(vararg names: String) = header.indexOfFirst { it in names }

        var latCol = col("lat", "latitude", "y", "breite")
        var lonCol = col("lon", "lng", "long", "longitude", "x", "länge", "laenge")
        val coordCol = col("coordinates", "coordinate", "coords", "position", "location", "mgrs", "utm")
        /**
         * The first row counts as a header only if it names both latitude and longitude, a
         * coordinates column or a name alias. Otherwise it is kept as data.
         */
        val hasHeader = (latCol >= 0 && lonCol >= 0) || coordCol >= 0 || header.any { it in NAME }
        val body = if (hasHeader) rows.drop(1) else rows

        /**
         * Without a header these columns stay -1, so header aliases are never matched against data
         * values.
         */
        var nameCol = if (hasHeader) col("name", "title", "label", "id", "waypoint", "ident") else -1
        val eleCol = if (hasHeader) col("ele", "elevation", "alt", "altitude", "height", "z") else -1
        val timeCol = if (hasHeader) col("time", "timestamp", "datetime", "date_time", "utc") else -1
        val descCol = if (hasHeader) col("desc", "description", "comment", "notes", "cmt") else -1
        val typeCol = if (hasHeader) col("type", "kind", "geometry") else -1

        /**
         * Fallback takes the first two numeric fields of the first body row as latitude and
         * longitude. For example, "Summit,47.1,11.4" gives latCol=1 and lonCol=2.
         */
        if (!hasHeader || (latCol < 0 && coordCol < 0)) {
            val sample = body.first()
            val numIdx = sample.indices.filter { parseNumber(sample[it]) != null }
            if (numIdx.size >= 2) { latCol = numIdx[0]; lonCol = numIdx[1] }
            else throw UnsupportedFileException("Couldn't find latitude/longitude columns")
        }
        // Without a header, the name is the first non-numeric field other than
        // latitude/longitude; if there is none, there is no name column.
        if (nameCol < 0 && !hasHeader) {
            val sample = body.first()
            nameCol = sample.indices.firstOrNull { it != latCol && it != lonCol && parseNumber(sample[it]) == null } ?: -1
        }

        val parsed = ArrayList<Row>()
        for (f in body) {
            // The coordinates column is used only when there is no latitude column or this row's
            // latitude cell is blank. Rows whose position cannot be parsed are skipped.
            val pos: GeoPoint = if (coordCol >= 0 && (latCol < 0 || f.getOrNull(latCol).isNullOrBlank())) {
                // Any representation Coordinates can parse.
                Coordinates.parse(f.getOrNull(coordCol).orEmpty()) ?: continue
            } else {
                // getOrNull(-1) returns null, so a missing column makes parseNumber return null
                // and the row is skipped.
                val la = parseNumber(f.getOrNull(latCol)) ?: continue
                val lo = parseNumber(f.getOrNull(lonCol)) ?: continue
                GeoPoint(la, lo)
            }
            val ele = parseNumber(f.getOrNull(eleCol))
            // ISO 8601 is tried first, then an integer epoch. Values below 10,000,000,000 are
            // seconds, so 1700000000 becomes 1700000000000 ms; larger values are kept as
            // milliseconds.
            val t = f.getOrNull(timeCol)?.trim()?.let { raw ->
                Iso8601.parse(raw) ?: raw.toLongOrNull()?.let { if (it < 10_000_000_000L) it * 1000 else it }
            }
            // Type text is matched case-insensitively against PlaceType names, and unknown text
            // gives null.
            val type = f.getOrNull(typeCol)?.trim()?.uppercase(Locale.US)?.let { t -> PlaceType.entries.firstOrNull { it.name == t } }
            parsed += Row(
                f.getOrNull(nameCol)?.trim().orEmpty(), type,
                PlacePoint(pos.lat, pos.lon, ele, t),
                f.getOrNull(descCol)?.trim().orEmpty(),
            )
        }

        // Re-assemble multi-point places: consecutive rows sharing a name
        // (and a non-waypoint type) become one ParsedPlace. Rows without a
        // type, and waypoints, each become their own place.
        val out = ArrayList<ParsedPlace>()
        var i = 0
        while (i < parsed.size) {
            val row = parsed[i]
            val type = row.type
            if (type == null || type == PlaceType.WAYPOINT) {
                // A blank name is replaced using the output count, so a blank third place becomes
                // "Point 3".
                out += ParsedPlace(PlaceType.WAYPOINT, row.name.ifBlank { "Point ${out.size + 1}" },
                    listOf(row.p), row.desc)
                i++; continue
            }
            var j = i
            // j stops at the first row whose type or name differs, so the group always holds row
            // i. Its description comes from the first row only.
            while (j < parsed.size && parsed[j].type == type && parsed[j].name == row.name) j++
            out += ParsedPlace(type, row.name, parsed.subList(i, j).map { it.p }, row.desc)
            i = j
        }
        return ImportResult(fallbackName, out)
    }

    /**
     * Every ',' becomes '.', so "47,5" parses as 47.5. Null or non-numeric text gives null.
     */
    private fun parseNumber(s: String?): Double? = s?.trim()?.replace(',', '.')?.toDoubleOrNull()

    /**
     * A physical line with an odd number of '"' toggles the quoted state. While quoted, the next
     * line is appended after a newline. An unterminated quote at the end still emits what was
     * collected.
     */
    private fun records(text: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quoted = false
        for (line in text.lines()) {
            // Comment lines outside quotes are kept here and removed by read.
            if (!quoted && line.startsWith("#")) { out += line; continue }
            if (quoted) cur.append('\n')
            cur.append(line)
            if (line.count { it == '"' } % 2 == 1) quoted = !quoted
            if (!quoted) { out += cur.toString(); cur.clear() }
        }
        if (quoted) out += cur.toString()
        return out
    }

    /**
     * A '"' toggles quoted mode and is not kept, and a doubled quote inside quotes yields one
     * literal quote. Delimiters inside quotes are field text, so a,"b,c" gives [a, b,c]. Fields
     * are not trimmed.
     */
    internal fun split(line: String, delim: Char): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == delim && !quoted -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty field and a trailing
        // delimiter gives a trailing empty field.
        out += cur.toString()
        return out
    }

    /**
     * A place with N points writes N rows repeating type, name and description, which read
     * regroups by consecutive equal type and name. A place without points writes no row.
     */
    fun write(places: List<ParsedPlace>): String = buildString {
        appendLine("type,name,latitude,longitude,elevation,time,description")
        for (place in places) for (p in place.points) {
            append(place.type.name).append(',')
            append(quote(place.name)).append(',')
            // Locale.US keeps '.' as the decimal separator, so numbers never contain the ','
            // delimiter.
            append("%.7f,%.7f,".format(Locale.US, p.lat, p.lon))
            append(p.ele?.let { "%.1f".format(Locale.US, it) } ?: "").append(',')
            append(p.t?.let(Iso8601::format).orEmpty()).append(',')
            append(quote(place.description))
            append('\n')
        }
    }

    /**
     * The field is quoted and inner quotes doubled when it holds a comma, quote or newline; say
     * "hi" is written as "say ""hi""".
     */
    private fun quote(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /**
     * These are the same aliases as the name-column lookup, used here only to decide whether the
     * first row is a header.
     */
    private val NAME = setOf("name", "title", "label", "id", "waypoint", "ident")
}
