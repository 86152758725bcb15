package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Locale

/**
 * The ESRI Shapefile binary format, read from a `.zip` bundle one layer at a
 * time: geometry from `.shp`, projection from `.prj`, charset from `.cpg` and
 * names from `.dbf`.
 */
object Shapefile {

    fun readZip(bytes: ByteArray, fallbackName: String): ImportResult {
        val entries = Zip.entries(bytes)
        val bases = entries.keys.filter { it.lowercase(Locale.US).endsWith(".shp") }
        if (bases.isEmpty()) throw UnsupportedFileException("Zip contains no .shp file")

        val places = mutableListOf<ParsedPlace>()
        val skipped = mutableListOf<String>()

        for (shp in bases) {
            val stem = shp.dropLast(4)
            val prj = sibling(entries, stem, "prj")?.toString(Charsets.ISO_8859_1)
            val toLatLon = projection(prj)
            if (toLatLon == null) {
                skipped += "${stem.substringAfterLast('/')}: projection not supported (save as WGS84 / EPSG:4326)"
                continue
            }
            val charset = sibling(entries, stem, "cpg")?.let {
                runCatching { Charset.forName(it.toString(Charsets.UTF_8).trim()) }.getOrNull()
            } ?: Charsets.UTF_8
            val names = sibling(entries, stem, "dbf")?.let { names(it, charset) } ?: emptyList()
            places += read(entries.getValue(shp), names, toLatLon, stem.substringAfterLast('/'))
        }

        return ImportResult(name = fallbackName, places = places, warnings = skipped)
    }

    /** A sibling `stem.ext`, matched case-insensitively. */
    private fun sibling(
        entries: Map<String, ByteArray>,
        stem: String,
        extension: String,
    ): ByteArray? = entries.entries
        .firstOrNull { it.key.equals("$stem.$extension", ignoreCase = true) }?.value

    /**
     * Turn the `.prj` well-known text into a function converting `(x, y)` to
     * `(lat, lon)`. `null` means the projection isn't one we can handle, and the
     * layer is skipped.
     */
    internal fun projection(prj: String?): ((Double, Double) -> Pair<Double, Double>)? {
        if (prj.isNullOrBlank()) return { x, y -> y to x }          // no .prj => assume WGS84
        if (prj.trimStart().startsWith("GEOGCS")) {                  // already geographic
            return { x, y -> y to x }                                 // x=lon, y=lat
        }
        val utm = Regex("UTM[_ ]?zone[_ ]?(\\d{1,2})\\s*([NS])", RegexOption.IGNORE_CASE)
            .find(prj)
        if (utm != null && (prj.contains("WGS_1984", true) ||
                prj.contains("WGS 84", true) || prj.contains("WGS84", true))
        ) {
            val zone = utm.groupValues[1].toInt()
            val north = utm.groupValues[2].equals("N", true)
            return { easting, northing ->
                val ll = Coordinates.fromUtm(zone, north, easting, northing)
                ll.lat to ll.lon
            }
        }
        return null
    }

    /**
     * Walk the `.shp` records. [toLatLon] converts each `(x, y)` to `(lat, lon)`;
     * unnamed records are called after [layer].
     */
    internal fun read(
        shp: ByteArray,
        names: List<String>,
        toLatLon: (x: Double, y: Double) -> Pair<Double, Double>,
        layer: String,
    ): List<ParsedPlace> {
        val buffer = ByteBuffer.wrap(shp)
        var offset = 100
        if (shp.size < 100 || buffer.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
            throw UnsupportedFileException("Invalid .shp header")
        }
        val out = mutableListOf<ParsedPlace>()
        var index = 0

        while (offset + 8 <= shp.size) {
            buffer.order(ByteOrder.BIG_ENDIAN)
            // The shortest record worth reading is its 4-byte shape type; a zero
            // or one-byte content length can only come from a malformed shapefile.
            val length = buffer.getInt(offset + 4) * 2   // counted in 16-bit words
            if (length < 4 || offset + 8 + length > shp.size) break

            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val content = offset + 8                      // record contents
            val type = buffer.getInt(content)
            val name = names.getOrNull(index)?.takeIf { it.isNotBlank() }
                ?: "$layer ${index + 1}"
            val end = content + length                    // end of this record
            val hasZ = type in Z_TYPES

            when (type) {
                1, 11, 21 -> {                            // Point / PointZ / PointM
                    val x = buffer.getDouble(content + 4)
                    val y = buffer.getDouble(content + 12)
                    val (lat, lon) = toLatLon(x, y)
                    val alt = if (type == 11) buffer.getDouble(content + 20) else null
                    out += ParsedPlace(PlaceType.WAYPOINT, name, listOf(PlacePoint(lat, lon, alt)))
                }

                3, 5, 13, 15, 23, 25 -> {                 // Arc / Polygon families
                    val parts = buffer.getInt(content + 36)
                    val points = buffer.getInt(content + 40)
                    val partsBase = content + 44
                    val pointsBase = partsBase + parts * 4
                    val zBase = pointsBase + points * 16 + 16   // past the Z range

                    for (part in 0 until parts) {
                        val from = buffer.getInt(partsBase + part * 4)
                        val to = if (part + 1 < parts) buffer.getInt(partsBase + (part + 1) * 4) else points
                        var ring = (from until to).map { i ->
                            val x = buffer.getDouble(pointsBase + i * 16)
                            val y = buffer.getDouble(pointsBase + i * 16 + 8)
                            val (lat, lon) = toLatLon(x, y)
                            val zAt = zBase + i * 8
                            val z = if (hasZ && zAt + 8 <= end) buffer.getDouble(zAt) else null
                            PlacePoint(lat, lon, z)
                        }
                        // Polygons list clockwise rings as shells and counter-clockwise
                        // rings as holes. Holes aren't supported, so inner rings are
                        // dropped rather than drawn as filled areas.
                        if (type in Z_POLYGONS && parts > 1 && isHole(ring)) continue
                        // Closed rings repeat their first vertex at the end.
                        if (type in Z_POLYGONS && ring.size > 3 &&
                            ring.first().lat == ring.last().lat && ring.first().lon == ring.last().lon
                        ) {
                            ring = ring.dropLast(1)
                        }
                        out += ParsedPlace(
                            type = if (type in Z_POLYGONS) PlaceType.AREA else PlaceType.ROUTE,
                            name = if (parts > 1) "$name (${part + 1})" else name,
                            points = ring,
                        )
                    }
                }

                8, 18, 28 -> {                            // MultiPoint / MultiPointZ / MultiPointM
                    val points = buffer.getInt(content + 36)
                    val pointsBase = content + 40
                    val zBase = pointsBase + points * 16 + 16   // past the Z range
                    for (i in 0 until points) {
                        val x = buffer.getDouble(pointsBase + i * 16)
                        val y = buffer.getDouble(pointsBase + i * 16 + 8)
                        val (lat, lon) = toLatLon(x, y)
                        val zAt = zBase + i * 8
                        val z = if (hasZ && zAt + 8 <= end) buffer.getDouble(zAt) else null
                        out += ParsedPlace(
                            PlaceType.WAYPOINT,
                            if (points > 1) "$name.${i + 1}" else name,
                            listOf(PlacePoint(lat, lon, z)),
                        )
                    }
                }
            }
            offset += 8 + length
            index++
        }
        return out
    }

    private val Z_TYPES = setOf(11, 13, 15, 18)
    private val Z_POLYGONS = setOf(5, 15, 25)

    /** A ring is a hole when its signed area sum is below zero (counter-clockwise). */
    private fun isHole(pts: List<PlacePoint>): Boolean {
        var sum = 0.0
        for (i in 0 until pts.size - 1) {
            sum += (pts[i + 1].lon - pts[i].lon) * (pts[i + 1].lat + pts[i].lat)
        }
        return sum < 0.0
    }

    /** The name column of the DBF, or no names at all rather than guess badly. */
    internal fun names(dbf: ByteArray, charset: Charset): List<String> {
        /** A column in the sidecar attribute table. */
        data class Field(val name: String, val offset: Int, val length: Int)

        if (dbf.size < 32) return emptyList()
        val buffer = ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN)
        val records = buffer.getInt(4)
        val headerLength = buffer.getShort(8).toInt() and 0xffff
        val recordLength = buffer.getShort(10).toInt() and 0xffff

        // Field descriptors run from byte 32 in 32-byte records until the 0x0D
        // terminator. The offset within a record starts at 1 (byte 0 is the flag).
        val fields = mutableListOf<Field>()
        var position = 1
        var cursor = 32
        while (cursor + 32 <= dbf.size && dbf[cursor] != 0x0D.toByte()) {
            val name = String(dbf, cursor, 11, Charsets.ISO_8859_1).trimEnd('\u0000', ' ')
            val length = dbf[cursor + 16].toInt() and 0xff
            fields += Field(name, position, length)
            position += length
            cursor += 32
        }

        val nameField = listOf("NAME", "NAME_EN", "TITLE", "LABEL", "ID")
            .firstNotNullOfOrNull { wanted -> fields.firstOrNull { it.name.equals(wanted, true) } }
            ?: fields.firstOrNull { it.name.contains("NAME", true) }
            ?: return emptyList()

        return (0 until records).map { record ->
            val start = headerLength + record * recordLength + nameField.offset
            if (start + nameField.length > dbf.size) ""
            else String(dbf, start, nameField.length, charset).trim()
        }
    }
}
