/*
 * Converts ISO-8601 timestamps to and from UTC epoch milliseconds. It also provides the
 * civil-date-to-day-count helper that parse and other readers share.
 */
package com.peldafen.sora.core.places.io

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Parsing and formatting of ISO-8601 timestamps. */
object Iso8601 {
    private val re =
        Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2})(?:[.,](\d+))?)?\s*(Z|[+-]\d{2}(?::?\d{2})?)?$""")

    fun parse(s: String?): Long? {
        // Null input, or text that does not match as a whole, gives null.
        val m = re.find(s?.trim() ?: return null) ?: return null
        val (y, mo, d, h, mi, se, frac, tz) = m.destructured
        val days =
            daysFromCivil(y.toInt(), mo.toInt(), d.toInt())
        var ms = (days * 24L + h.toInt()) * 60L + mi.toInt()
        ms = ms * 60_000L + (se.toIntOrNull() ?: 0) * 1000L
        // Fraction digits become milliseconds, e.g. ".5" gives 500 and ".123456" gives 123.
        if (frac.isNotEmpty()) ms += ("0." + frac).toDouble().times(1000).toLong()
        if (tz.isNotEmpty() && tz != "Z") {
            val sign = if (tz[0] == '-') -1 else 1
            val t = tz.substring(1).replace(":", "")
            val offMin = t.take(2).toInt() * 60 + (t.drop(2).toIntOrNull() ?: 0)
            // Subtracting the offset converts to UTC, so 12:00+02:00 becomes 10:00Z.
            ms -= sign * offMin * 60_000L
        }
        return ms
    }

    fun format(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    /** Days-from-civil algorithm (epoch days, 1970-01-01 = 0). */
    fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        val yy = if (m <= 2) y0 - 1 else y0
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        // Months are counted from March so the leap day falls at the end of the year, e.g. March
        // gives 0 and January gives (10*153+2)/5 = 306.
        val doy = ((if (m > 2) m - 3 else m + 9) * 153 + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 shifts the March-based count so that 1970-01-01 is day 0.
        return era * 146097L + doe - 719468L
    }
}
