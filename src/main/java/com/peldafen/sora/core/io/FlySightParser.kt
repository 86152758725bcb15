package com.peldafen.sora.core.io

import kotlin.math.roundToInt

/**
 * Parser for a FlySight GPS log.
 *
 * Two layouts are recognised. In the first, a `$COL,GNSS,...` line names the
 * columns and the data rows are prefixed with `$GNSS,`. In the second, a plain
 * `time,lat,lon,...` header names the columns and the data rows are the lines
 * starting with a digit. Both kinds of rows are comma-separated. Columns
 * (`time`, `lat`, `lon`, `hMSL`, `velN`, `velE`, `velD`) are located by name;
 * if any is missing, nothing is parsed.
 *
 * Rows without a valid `time`, `lat`, `lon` or `hMSL` are skipped; missing
 * velocities default to 0. `time` is ISO-8601 UTC, converted to epoch
 * milliseconds. The result is sorted by time.
 */
object FlySightParser {

    private val iso = Regex(
        """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?Z?"""
    )

    fun parse(text: String): List<FlySightSample> {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()

        // Locate the column list: prefer a "$COL,GNSS,..." line (data rows then
        // carry a "$GNSS," prefix), otherwise a plain "time,..." header line.
        val fromCol = lines.firstOrNull { it.startsWith("\$COL,GNSS") }
        val columns: List<String>?
        val dataRows: List<List<String>>
        if (fromCol != null) {
            // "$COL,GNSS,<cols...>" → names start at index 2.
            columns = fromCol.split(',').drop(2)
            // Dropping "$GNSS" aligns each cell's index with the column names taken after
            // "$COL,GNSS".
            dataRows = lines.filter { it.startsWith("\$GNSS,") }
                .map { it.split(',').drop(1) } // drop the leading "$GNSS"
        } else {
            columns = lines.firstOrNull { it.startsWith("time,") }?.split(',')
            // The "time,..." header starts with a letter, so it is never taken as a data row.
            dataRows = lines.filter { l -> l.isNotEmpty() && l[0].isDigit() }.map { it.split(',') }
        }
        val cols = columns ?: return emptyList()
        val colNames = cols.map { it.trim() }

        val iTime = colNames.indexOf("time")
        val iLat = colNames.indexOf("lat")
        val iLon = colNames.indexOf("lon")
        val iH = colNames.indexOf("hMSL")
        val iN = colNames.indexOf("velN")
        val iE = colNames.indexOf("velE")
        val iD = colNames.indexOf("velD")
        // All seven columns are required, even though a row's velocities may be missing or blank.
        if (listOf(iTime, iLat, iLon, iH, iN, iE, iD).any { it < 0 }) return emptyList()

        // An absent, blank or non-numeric cell gives null.
        fun List<String>.d(i: Int) = getOrNull(i)?.toDoubleOrNull()

        return dataRows.mapNotNull { p ->
                val t = p.getOrNull(iTime)?.let { parseIsoUtc(it) } ?: return@mapNotNull null
                FlySightSample(
                    timeMillis = t,
                    lat = p.d(iLat) ?: return@mapNotNull null,
                    lon = p.d(iLon) ?: return@mapNotNull null,
                    hMslM = p.d(iH) ?: return@mapNotNull null,
                    velN = p.d(iN) ?: 0.0,
                    velE = p.d(iE) ?: 0.0,
                    velD = p.d(iD) ?: 0.0,
                )
            }
            .sortedBy { it.timeMillis }
    }

    /** ISO-8601 UTC `2024-05-30T10:30:45.123Z` → epoch millis. */
    fun parseIsoUtc(text: String): Long? {
        // The trailing Z is optional, so a time with no zone marker is still read as UTC.
        val m = iso.matchEntire(text.trim()) ?: return null
        val (y, mo, d, h, mi, s, frac) = m.destructured
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        // Without clear(), the milliseconds of the current time from getInstance would leak into
        // the result.
        cal.clear()
        // Calendar months are zero-based, so "05" becomes 4.
        cal.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), s.toInt())
        // The fraction is read as a decimal of a second, so ".5" gives 500 ms and ".123456" gives
        // 123 ms. ".9996" rounds to 1000 and carries into the next second.
        val ms = if (frac.isEmpty()) 0 else (("0.$frac").toDouble() * 1000).roundToInt()
        return cal.timeInMillis + ms
    }
}
