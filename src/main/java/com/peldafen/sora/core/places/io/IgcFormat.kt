/*
 * Turns the text of an IGC flight log into at most one track: an HFDTE header sets the UTC day
 * base, an HFPLT header supplies the pilot name for the title, and each B record becomes a point.
 * A fix's time is the day base plus its seconds of day, plus one day for each midnight crossing.
 * Without a date header, points carry no time. Fewer than two fixes yield no places.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType

/** IGC flight log (HF records): fixes with times build a track. */
object IgcFormat {
    fun read(text: String, fallbackName: String): ImportResult {
        val pts = mutableListOf<PlacePoint>()
        var name: String? = null
        var base = 0L
        var lastSec = -1
        var midnightOffset = 0L
        for (rawLine in text.lineSequence()) {
            val line = rawLine.trimEnd()
            when {
                line.startsWith("HFDTE") -> Regex("""(\d{2})(\d{2})(\d{2})""")
                    .find(line.substringAfter("HFDTE"))?.destructured?.let { (d, m, y) ->
                        val yy = y.toInt().let { if (it > 79) it - 100 else it } + 2000
                        base = Iso8601.daysFromCivil(yy, m.toInt(), d.toInt()) * 86_400_000L
                    }
                line.startsWith("HFPLT") -> name = line.substringAfter(':', "").trim().ifEmpty { null }
                // B records use fixed columns: time at 1 to 7, latitude at 7 to 15, longitude at
                // 15 to 24, pressure altitude at 25 to 30 and GNSS altitude at 30 to 35.
                line.startsWith("B") && line.length >= 35 -> {
                    val h = line.substring(1, 3).toIntOrNull() ?: continue
                    val secOfDay =
                        h * 3600 + line.substring(3, 5).toInt() * 60 + line.substring(5, 7).toInt()
                    // A jump back of more than an hour means the log crossed midnight (UTC).
                    if (lastSec >= 0 && secOfDay < lastSec - 3600) midnightOffset += 86_400_000L
                    lastSec = secOfDay
                    val lat0 = line.substring(7, 9).toIntOrNull() ?: continue
                    // Minutes are stored in thousandths (MMmmm), so 30500 / 60000 gives 0.5083
                    // degrees, which is 30.500 minutes.
                    val latMin = (line.substring(9, 14).toIntOrNull() ?: continue) / 60_000.0
                    val lon0 = line.substring(15, 18).toIntOrNull() ?: continue
                    val lonMin = (line.substring(18, 23).toIntOrNull() ?: continue) / 60_000.0
                    val lat = lat0 + latMin
                    val lon = lon0 + lonMin
                    val signedLat = if (line[14] == 'S') -lat else lat
                    val signedLon = if (line[23] == 'W') -lon else lon
                    val alt = line.substring(25, 30).toIntOrNull()
                    // GNSS altitude is used unless it is zero or unreadable, in which case
                    // pressure altitude is used.
                    val gnss = line.substring(30, 35).toIntOrNull()?.takeIf { it != 0 } ?: alt
                    // The base is only set once a date header has been read, so B records before
                    // HFDTE get no time.
                    val time = if (base > 0) {
                        base + midnightOffset + secOfDay * 1000L
                    } else null
                    pts.add(PlacePoint(signedLat, signedLon, ele = gnss?.toDouble(), t = time))
                }
            }
        }
        // A pilot name comes first, e.g. pilot "X" and fallback "log" give "X · log"; without a
        // pilot name the title is just the fallback.
        val title = listOfNotNull(name, fallbackName).joinToString(" · ")
        return ImportResult(
            name = fallbackName,
            places = if (pts.size >= 2) listOf(
                ParsedPlace(
                    PlaceType.TRACK, title, pts
                )
            ) else emptyList()
        )
    }
}
