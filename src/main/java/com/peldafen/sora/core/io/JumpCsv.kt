/*
 * Converts the jump logbook to and from CSV text through CsvCodec. Export sorts jumps by number,
 * writes HEADER and one row per jump, and turns rig ids into names. Import reads the header once
 * and maps each column to a Field through normalize and aliases, noting which altitude columns are
 * in metres. It then builds one JumpEntity per row, filling missing numbers from a running counter
 * and missing dates from nowMillis. parseSeconds and parseDate are the lenient cell parsers it
 * relies on.
 */
package com.peldafen.sora.core.io

import com.peldafen.sora.core.data.JumpEntity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * CSV logbook import / export.
 *
 *  - [export] writes the full logbook so a Sora export opens cleanly in a
 *    spreadsheet and can come back through [import]. Altitudes are feet,
 *    24h local dates; rig is written by NAME (looked up from a provided
 *    map) rather than by ID.
 *  - [import] is tolerant by design: it maps columns by *alias name*
 *    (not position), accepts feet or metres (metres auto-detected from the
 *    header), and skips rows with nothing jump-like in them instead of
 *    failing the whole import.
 */
object JumpCsv {

        /**
         * Each entry normalizes to an exact alias of its Field, for example "exit_altitude_ft"
         * becomes "exitaltitudeft". So an exported file re-imports with every column matched and
         * altitudes read as feet.
         */
        val HEADER = listOf(
                "jump_number", "date", "drop_zone", "aircraft", "jump_type", "rig",
                "exit_altitude_ft", "deployment_altitude_ft", "freefall_seconds", "canopy_seconds",
                "distance_to_target_m", "cutaway", "landing_lat", "landing_lon", "notes",
        )

        /**
         * Uses the JVM default time zone and minute precision, so seconds are dropped on export.
         * The first pattern in dateFormats reads this layout back.
         */
        private val dateOut = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

        /**
         * Null optional values become empty cells. A rig id missing from rigNames also writes an
         * empty cell. Distance is rounded to whole metres, so 12.6 is written as "13". Cutaway is
         * written as "yes"/"no", which import accepts.
         */
        fun export(jumps: List<JumpEntity>, rigNames: Map<Long, String>): String =
                CsvCodec.write(
                        listOf(HEADER) + jumps.sortedBy { it.jumpNumber }.map { j ->
                                listOf(
                                        j.jumpNumber.toString(),
                                        dateOut.format(j.startedAt),
                                        j.dzName,
                                        j.aircraft,
                                        j.jumpType,
                                        j.rigId?.let { rigNames[it] } ?: "",
                                        j.exitAltitudeFt?.toString() ?: "",
                                        j.deployAltitudeFt?.toString() ?: "",
                                        j.freefallSeconds?.toString() ?: "",
                                        j.canopySeconds?.toString() ?: "",
                                        j.distanceToTargetM?.roundToInt()?.toString() ?: "",
                                        if (j.cutaway) "yes" else "no",
                                        j.landingLat?.toString() ?: "",
                                        j.landingLon?.toString() ?: "",
                                        j.notes,
                                )
                        },
                )

        // ---------- import ----------

        private enum class Field {
                // The lowercase name of each constant is what ImportResult lists for a matched
                // column.
                NUMBER,
                DATE,
                DZ,
                AIRCRAFT,
                TYPE,
                RIG,
                EXIT,
                DEPLOY,
                FREEFALL,
                CANOPY,
                DISTANCE,
                CUTAWAY,
                LAT,
                LON,
                NOTES,
        }

        // Normalised header → field. Matching is exact, then prefix, after
        // normalising, so "Exit Altitude (ft)" and "exit_alt" both land.
        private val aliases: Map<Field, List<String>> =
                mapOf(
                        Field.NUMBER to
                                listOf("jumpnumber", "jump", "jumpno", "jump#", "number", "#", "no"),
                        Field.DATE to listOf("date", "jumpdate", "datetime", "when"),
                        Field.DZ to listOf("dropzone", "dz", "location", "place"),
                        Field.AIRCRAFT to listOf("aircraft", "plane", "airplane"),
                        Field.TYPE to listOf("jumptype", "type", "discipline"),
                        Field.RIG to listOf("rig", "gear", "container"),
                        Field.EXIT to listOf("exitaltitudeft", "exitaltitude", "exit", "altitude", "exitalt"),
                        Field.DEPLOY to listOf(
                                "deploymentaltitudeft", "deploymentaltitude", "deployaltitude",
                                "deployment", "deploy", "openingaltitude", "pullaltitude", "opening",
                        ),
                        Field.FREEFALL to listOf("freefallseconds", "freefalltime", "freefall", "delay", "ff"),
                        Field.CANOPY to listOf("canopyseconds", "canopytime", "canopy"),
                        Field.DISTANCE to listOf("distancetotargetm", "distancetotarget", "landingdistance"),
                        Field.CUTAWAY to listOf("cutaway", "cutaways", "reserveride"),
                        Field.LAT to listOf("landinglat", "latitude", "lat"),
                        Field.LON to listOf("landinglon", "longitude", "lon", "lng"),
                        Field.NOTES to listOf("notes", "description", "comments", "comment", "remarks"),
                )

        /**
         * Lowercases the text, drops parenthesised parts, then keeps only letters, digits and '#'.
         * For example, "Exit Altitude (ft)" becomes "exitaltitude" and "Jump #" becomes "jump#".
         */
        private fun normalize(h: String): String =
                h.lowercase(Locale.US).replace(Regex("\\(.*?\\)"), "").filter { it.isLetterOrDigit() || it == '#' }

        /**
         * Parse [text] into jumps. [firstJumpNumber] is where numbering
         * starts when a row has no number. [nowMillis] is the date used
         * for rows without a parseable date. [rigIds] maps rig names back to
         * ids, as [export] wrote them.
         */
        fun `import`(
                text: String,
                firstJumpNumber: Int,
                nowMillis: Long = System.currentTimeMillis(),
                rigIds: Map<String, Long> = emptyMap(),
        ): ImportResult {
                val rows = CsvCodec.parse(text)
                // Input with only a header row, or no rows at all, yields no jumps and zero
                // skipped.
                if (rows.size < 2) return ImportResult(emptyList(), 0, emptyList())
                val header = rows.first()
                // Maps each Field to a column index. A field is claimed by the first header that
                // matches it, and later headers for the same field are ignored.
                val columns = mutableMapOf<Field, Int>()
                val altMetric =
                        mutableSetOf<Field>() // fields whose header said metres
                // The exact pass runs before the prefix pass, so "Jump Date" ("jumpdate") goes to
                // DATE rather than prefix-matching NUMBER's "jump". Prefix matches need an alias
                // of at least four characters, so short aliases such as "no", "ff" or "lat" match
                // only exactly. Within a pass, the first field in aliases order that is still
                // unclaimed wins.
                header.forEachIndexed { idx, raw ->
                        val n = normalize(raw)
                        val field =
                                aliases.entries.firstOrNull { (f, names) ->
                                        !columns.containsKey(f) && names.any { it == n }
                                }?.key
                                        ?: aliases.entries.firstOrNull { (f, names) ->
                                                !columns.containsKey(f) && names.any { n.startsWith(it) && it.length >= 4 }
                                        }?.key
                        if (field != null) {
                                columns[field] = idx
                                // Metric detection looks at the raw header because normalize
                                // strips "(m)" and underscores. "Exit Altitude (m)" or
                                // "deploy_alt_m" mark the field metric; other fields ignore units.
                                val lower = raw.lowercase(Locale.US)
                                if ((field == Field.EXIT || field == Field.DEPLOY) &&
                                                (lower.contains("(m)") || lower.endsWith("_m") || lower.contains("metre") || lower.contains("meter"))
                                )
                                        altMetric += field
                        }
                }
                val body = rows.drop(1)
                val jumps = mutableListOf<JumpEntity>()
                var skipped = 0
                // Running number given to rows that have no parseable jump number.
                var next = firstJumpNumber
                for (row in body) {
                        fun cell(field: Field): String? {
                                val col = columns[field] ?: return null
                                // Returns null when the field has no column, the row is shorter
                                // than that column, or the cell is blank after trimming.
                                return row.getOrNull(col)?.trim()?.ifEmpty { null }
                        }
                        fun alt(field: Field): Int? {
                                // Keeps only digits and dots, so "4,000 ft" reads as 4000. A minus
                                // sign is lost, and a value with two dots fails to parse and gives
                                // null.
                                val v = cell(field)?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull() ?: return null
                                // Metres convert to feet before rounding: 1000 m times 3.28084 is
                                // 3280.84, which rounds to 3281.
                                val ft = if (field in altMetric) v * 3.28084 else v
                                return ft.roundToInt()
                        }
                        // Only digits are kept, so "#123" gives 123. A digit run too large for Int
                        // gives null, and the row is then numbered from next.
                        val number = cell(Field.NUMBER)?.filter { it.isDigit() }?.toIntOrNull()
                        val date = cell(Field.DATE)?.let { parseDate(it) }
                        // A row with nothing jump-like in it is empty — skip it and count it.
                        if (number == null && date == null && cell(Field.DZ) == null) {
                                skipped++
                                continue
                        }
                        // An unmatched type defaults to "Other". The rig name must match a key of
                        // rigIds exactly, otherwise rigId is null.
                        val jump =
                                JumpEntity(
                                        jumpNumber = number ?: next,
                                        startedAt = date ?: nowMillis,
                                        dzName = cell(Field.DZ) ?: "",
                                        aircraft = cell(Field.AIRCRAFT) ?: "",
                                        jumpType = cell(Field.TYPE) ?: "Other",
                                        rigId = cell(Field.RIG)?.let { rigIds[it] },
                                        exitAltitudeFt = alt(Field.EXIT),
                                        deployAltitudeFt = alt(Field.DEPLOY),
                                        freefallSeconds = cell(Field.FREEFALL)?.let { parseSeconds(it) },
                                        canopySeconds = cell(Field.CANOPY)?.let { parseSeconds(it) },
                                        distanceToTargetM =
                                                cell(Field.DISTANCE)?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull(),
                                        cutaway =
                                                cell(Field.CUTAWAY)?.lowercase(Locale.US)?.let {
                                                        // Any other text, such as "no" or "0", counts as no
                                                        // cutaway.
                                                        it in setOf("yes", "y", "true", "1", "x")
                                                } ?: false,
                                        landingLat = cell(Field.LAT)?.toDoubleOrNull(),
                                        landingLon = cell(Field.LON)?.toDoubleOrNull(),
                                        notes = cell(Field.NOTES) ?: "",
                                        source = "IMPORT",
                                )
                        jumps += jump
                        // next never falls and grows by at least one per imported row. With
                        // firstJumpNumber 100, a row numbered 250 sets next to 251, and an
                        // unnumbered row after it becomes 251. A later row numbered 10 still moves
                        // next from 252 to 253.
                        next = maxOf(next, jump.jumpNumber) + 1
                }
                // Names follow header order because the map keeps insertion order.
                return ImportResult(jumps, skipped, columns.keys.map { it.name.lowercase() })
        }

        // ---------- lenient value parsing ----------

        /** "M:SS", raw number, optional trailing "s". */
        fun parseSeconds(text: String): Int? {
                // Only one trailing "s" is removed: "45s" gives 45, but "45 sec" does not parse
                // and gives null.
                val t = text.trim().lowercase(Locale.US).removeSuffix("s").trim()
                if (t.contains(':')) {
                        val parts = t.split(':').mapNotNull { it.trim().toIntOrNull() }
                        // Exactly two integer parts are needed: "1:05" gives 65. "1:02:03" or
                        // "1:xx" falls through to the number parse below, which fails and gives
                        // null.
                        if (parts.size == 2) return parts[0] * 60 + parts[1]
                }
                // Plain numbers are rounded: "62.6" gives 63.
                return t.toDoubleOrNull()?.roundToInt()
        }

        // day-first numeric dates ("dd/MM/yyyy") win for ambiguous values
        private val dateFormats =
                listOf(
                        "yyyy-MM-dd HH:mm",
                        "yyyy-MM-dd'T'HH:mm",
                        "yyyy-MM-dd",
                        "yyyy/MM/dd",
                        "dd/MM/yyyy HH:mm",
                        "dd/MM/yyyy",
                        "dd-MM-yyyy",
                        "d MMM yyyy",
                        "dd MMM yyyy",
                        "MMM d, yyyy",
                        "MM/dd/yyyy",
                )

        /**
         * Patterns are tried in list order and the first that parses wins. A value whose first two
         * fields are 03 and 04 reads as day 3 of month 4. A second field above 12 fails every
         * day-first pattern and only then matches MM/dd/yyyy.
         */
        fun parseDate(text: String): Long? {
                val t = text.trim()
                dateFormats.forEach { pattern ->
                        val parsed =
                                runCatching {
                                                // A fresh formatter is made per attempt. Non-lenient
                                                // mode makes an out-of-range month or day fail
                                                // instead of rolling over. runCatching turns the
                                                // parse exception into a skip to the next pattern.
                                                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(t)
                                        }
                                        .getOrNull()
                        if (parsed != null) return parsed.time
                }
                // No pattern matched, so import falls back to nowMillis for this row.
                return null
        }
}
