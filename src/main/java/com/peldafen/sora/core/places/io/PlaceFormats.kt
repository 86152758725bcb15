/*
 * Imports and exports place files in several formats. Import picks a format with detect, passes
 * the bytes or decoded text to that format's reader, then drops out-of-range coordinates and any
 * place left with too few points. Export sends the places to the matching writer and encodes its
 * output. detect returns null only for a zip container holding neither a .shp nor a .kml entry,
 * and import turns that null into an UnsupportedFileException.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.util.Locale

object PlaceFormats {

    // Largest file accepted for import (60 MB).
    const val MAX_BYTES = 60L * 1024 * 1024

    /**
     * Infers the format from the file extension, cheap magic bytes, and a content sniff.
     */
    fun detect(fileName: String, bytes: ByteArray): ImportFormat? {
        // A name without a dot yields an empty extension, which matches no branch. A recognised
        // extension returns without looking at the bytes. Only .zip and .shz inspect the entries,
        // and they check .shp before .kml, the reverse of the magic-byte branch below.
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        when (ext) {
            "gpx" -> return ImportFormat.GPX
            "kml" -> return ImportFormat.KML
            "kmz" -> return ImportFormat.KMZ
            "geojson", "json" -> return ImportFormat.GEOJSON
            "csv", "txt", "tsv" -> return ImportFormat.CSV
            "zip", "shz" -> return when {
                Zip.names(bytes).any { it.lowercase(Locale.US).endsWith(".shp") } -> ImportFormat.SHP
                Zip.names(bytes).any { it.lowercase(Locale.US).endsWith(".kml") } -> ImportFormat.KMZ
                else -> null
            }
            "igc" -> return ImportFormat.IGC
            "loc" -> return ImportFormat.LOC
            "wpt" -> return ImportFormat.OZI_WPT
            "plt" -> return ImportFormat.OZI_PLT
        }
        // Magic bytes: a zip container is KMZ when it holds a .kml entry, shapefile when
        // it holds a .shp entry — checked before the text sniff.
        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            val names = Zip.names(bytes).map { it.lowercase(Locale.US) }
            return when {
                names.any { it.endsWith(".kml") } -> ImportFormat.KMZ
                names.any { it.endsWith(".shp") } -> ImportFormat.SHP
                else -> null
            }
        }
        // Content sniff: first ~2 KB of text.
        val head = String(bytes, 0, minOf(bytes.size, 2048), Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        // The checks run in order. "<gpx", "<kml" and "<loc" may appear anywhere in the first 2048
        // chars, while the other markers must start the trimmed text. A file starting with "A"
        // counts as IGC only if a "B" line of at least 35 chars falls inside that window. Anything
        // else, including empty input, is treated as CSV.
        return when {
            "<gpx" in head -> ImportFormat.GPX
            "<kml" in head -> ImportFormat.KML
            "<loc" in head -> ImportFormat.LOC
            head.startsWith("{") -> ImportFormat.GEOJSON
            head.startsWith("OziExplorer Track") -> ImportFormat.OZI_PLT
            head.startsWith("OziExplorer Waypoint") -> ImportFormat.OZI_WPT
            head.startsWith("A") && head.lines().any { it.startsWith("B") && it.length >= 35 } ->
                ImportFormat.IGC
            else -> ImportFormat.CSV
        }
    }

    fun import(fileName: String, bytes: ByteArray): ImportResult {
        // The size limit is enforced before detection or any parsing.
        if (bytes.size > MAX_BYTES) throw UnsupportedFileException("File is too large (max 60 MB)")
        // For example, "maps/trip.gpx" gives "trip", and ".gpx" gives a blank string and so
        // "Imported".
        val fallbackName = fileName.substringAfterLast('/').substringBeforeLast('.')
            .ifBlank { "Imported" }
        val result = when (detect(fileName, bytes) ?: throw UnsupportedFileException("Unrecognised file type")) {
            ImportFormat.GPX -> GpxFormat.read(bytes, fallbackName)
            ImportFormat.KML -> KmlFormat.read(bytes, fallbackName, emptyMap())
            ImportFormat.KMZ -> KmlFormat.readKmz(bytes, fallbackName)
            ImportFormat.CSV -> CsvPlaces.read(text(bytes), fallbackName)
            ImportFormat.GEOJSON -> GeoJsonPlaces.read(text(bytes), fallbackName)
            ImportFormat.IGC -> IgcFormat.read(text(bytes), fallbackName)
            ImportFormat.LOC -> LocFormat.read(bytes, fallbackName)
            // OziExplorer files use the ISO-8859-1 fallback, while CSV, GeoJSON and IGC text is
            // decoded as plain UTF-8.
            ImportFormat.OZI_WPT -> OziFormat.readWpt(text(bytes, latin1 = true), fallbackName)
            ImportFormat.OZI_PLT -> OziFormat.readPlt(text(bytes, latin1 = true), fallbackName)
            ImportFormat.SHP -> Shapefile.readZip(bytes, fallbackName)
        }
        val usable = result.places.mapNotNull { parsed ->
            val points = parsed.points.filter {
                // Invalid points are removed one by one rather than rejecting the whole place.
                it.lat in -90.0..90.0 && it.lon in -180.0..180.0 && !it.lat.isNaN() && !it.lon.isNaN()
            }
            // For example, a place that is neither a waypoint nor an area and keeps one valid
            // point is dropped, and a waypoint with three valid points keeps only the first.
            val minimum = when (parsed.type) {
                PlaceType.WAYPOINT -> 1
                PlaceType.AREA -> 3
                else -> 2
            }
            if (points.size < minimum) null
            else parsed.copy(
                points = if (parsed.type == PlaceType.WAYPOINT) points.take(1) else points,
                name = parsed.name.ifBlank { parsed.type.label },
            )
        }
        // A file that yields only overlays still imports, with an empty place list. Every other
        // field of the reader's result is kept by the copy below.
        if (usable.isEmpty() && result.overlays.isEmpty()) {
            throw UnsupportedFileException("No placemarks found in the file")
        }
        return result.copy(places = usable)
    }

    fun export(
        format: ExportFormat,
        name: String,
        places: List<ParsedPlace>,
        files: Map<String, ByteArray> = emptyMap(),
    ): ByteArray = when (format) {
        // The files map is used only for KMZ. Every format is encoded as UTF-8 except DXF, which
        // is written as US-ASCII.
        ExportFormat.GPX -> GpxFormat.write(name, places).encodeToByteArray()
        // Photos are cleared for plain KML, while KMZ keeps them alongside the supplied files.
        ExportFormat.KML -> KmlFormat.write(name, places.map { it.copy(photo = null) }).encodeToByteArray()
        // The KML goes in as doc.kml, followed by the supplied files.
        ExportFormat.KMZ -> Zip.many(
            listOf("doc.kml" to KmlFormat.write(name, places).encodeToByteArray()) + files.toList()
        )
        ExportFormat.CSV -> CsvPlaces.write(places).encodeToByteArray()
        ExportFormat.GEOJSON -> GeoJsonPlaces.write(name, places).encodeToByteArray()
        ExportFormat.DXF -> Dxf.write(places).toByteArray(Charsets.US_ASCII)
    }

    // Decodes as UTF-8; with latin1, falls back to ISO-8859-1 when UTF-8 decoding hit invalid bytes.
    internal fun text(bytes: ByteArray, latin1: Boolean = false): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        // Any U+FFFD in the UTF-8 result triggers the fallback, including one the file encoded
        // validly. ISO-8859-1 maps each byte to one char, so this second decode does not fail.
        val text = if (latin1 && utf8.contains('\uFFFD')) {
            String(bytes, Charsets.ISO_8859_1)
        } else {
            utf8
        }
        // Only a single leading BOM is stripped, after decoding.
        return text.removePrefix("\uFEFF")
    }
}
