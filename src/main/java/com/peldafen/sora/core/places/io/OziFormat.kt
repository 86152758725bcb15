package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType

/**
 * OziExplorer formats: .wpt (waypoints) and .plt (track).
 *
 * WPT:  line1 map datum, waypoint CSV lines from line 4 on:
 *       idx,name,lat,lon,gpsTime,…,comment(10),…,altitude in feet(14).
 * PLT:  line4 holds the track name in column 3, point CSV lines from
 *       line 6 on: lat,lon,…,alt(ft),gpsTime.
 * Times are Delphi day numbers; an altitude of -777 means "none".
 */
object OziFormat {

    private const val NO_ALT = -777.0
    private const val DELPHI_EPOCH_OFFSET = 25569.0
    private const val MS_PER_DAY = 86_400_000.0

    fun readWpt(text: String, fallbackName: String): ImportResult {
        val lines = text.lines()
        val warnings = mutableListOf<String>()
        val datum = lines.getOrNull(1)
        // A file without a datum line raises no warning.
        if (datum != null && !datum.contains("WGS 84", ignoreCase = true)) {
            warnings += "Datum isn't WGS 84; positions may be shifted"
        }
        // Column positions: 2=lat,3=lon,4=gpsTime,10=comment,14=altitude.
        // In the name and comment, 'Ñ' is mapped back to ','.
        val places = lines.drop(4).mapNotNull { line ->
            val c = line.split(',')
            // Short lines and unparsable coordinates are skipped rather than failing the import.
            if (c.size < 4) return@mapNotNull null
            val lat = c[2].trim().toDoubleOrNull() ?: return@mapNotNull null
            val lon = c[3].trim().toDoubleOrNull() ?: return@mapNotNull null
            // The -777 sentinel is checked in feet, before the 0.3048 metre conversion. A missing
            // or unparsable column also gives no altitude.
            val altFeet = c.getOrNull(14)?.trim()?.toDoubleOrNull()?.takeIf { it != NO_ALT }
            ParsedPlace(
                type = PlaceType.WAYPOINT,
                name = c[1].trim().replace('Ñ', ','),
                points = listOf(PlacePoint(lat, lon, altFeet?.let { it * 0.3048 },
                    c.getOrNull(4)?.trim()?.toDoubleOrNull()?.takeIf { it > 0 }?.let { delphiToMs(it) })),
                description = c.getOrNull(10)?.trim()?.replace('Ñ', ',').orEmpty(),
            )
        }
        return ImportResult(fallbackName, places, warnings = warnings)
    }

    fun readPlt(text: String, fallbackName: String): ImportResult {
        val lines = text.lines()
        val name = lines.getOrNull(4)?.split(',')?.getOrNull(3)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: fallbackName
        val points = lines.drop(6).mapNotNull { line ->
            val c = line.split(',')
            if (c.size < 2) return@mapNotNull null
            val lat = c[0].trim().toDoubleOrNull() ?: return@mapNotNull null
            val lon = c[1].trim().toDoubleOrNull() ?: return@mapNotNull null
            PlacePoint(
                lat, lon,
                c.getOrNull(3)?.trim()?.toDoubleOrNull()
                    ?.takeIf { it != NO_ALT }?.times(0.3048),
                c.getOrNull(4)?.trim()?.toDoubleOrNull()
                    ?.takeIf { it > 0 }?.let { delphiToMs(it) },
            )
        }
        // Fewer than two valid points can't form a track, so the result keeps the name but carries
        // no place.
        val parsed = if (points.size >= 2) {
            listOf(ParsedPlace(PlaceType.TRACK, name, points))
        } else emptyList()
        return ImportResult(name, parsed)
    }

    /**
     * Subtracts the 25569 days between the Delphi epoch (1899-12-30) and the Unix epoch. For
     * example, 25570.5 days gives 1.5 × 86,400,000 = 129,600,000 ms, with any fraction of a
     * millisecond truncated.
     */
    private fun delphiToMs(days: Double): Long =
        ((days - DELPHI_EPOCH_OFFSET) * MS_PER_DAY).toLong()
}
