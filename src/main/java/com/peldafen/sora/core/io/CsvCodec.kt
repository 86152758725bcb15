package com.peldafen.sora.core.io

/**
 * Comma-separated text as rows of cells (RFC 4180): a cell holding a comma, a quote or a line
 * break is written inside double quotes with its quotes doubled, and [parse] reads that form
 * back, so notes with commas or several lines survive a [write] / [parse] round trip.
 */
object CsvCodec {

    /** One line per row, cells joined by commas, each line ending in a newline. */
    fun write(rows: List<List<String>>): String = buildString {
        rows.forEach { row ->
            append(row.joinToString(",") { quote(it) })
            append('\n')
        }
    }

    private fun quote(cell: String): String =
        if (cell.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + cell.replace("\"", "\"\"") + "\""
        } else {
            cell
        }

    /**
     * Rows of cells from [text]. Line breaks may be "\n" or "\r\n"; inside quotes they belong to
     * the cell. Empty lines give no row, so a trailing newline adds nothing.
     */
    fun parse(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        // True once the current line holds anything (a character or a separator), so an empty
        // line is told apart from a line with one empty cell.
        var lineStarted = false
        var i = 0

        fun endRow() {
            if (lineStarted) {
                row.add(cell.toString())
                rows.add(row)
            }
            row = mutableListOf()
            cell.setLength(0)
            lineStarted = false
        }

        while (i < text.length) {
            val ch = text[i]
            if (quoted) {
                if (ch == '"') {
                    // A doubled quote is a literal quote; a single one closes the quoted part.
                    if (i + 1 < text.length && text[i + 1] == '"') {
                        cell.append('"')
                        i++
                    } else {
                        quoted = false
                    }
                } else {
                    cell.append(ch)
                }
            } else {
                when (ch) {
                    '"' -> { quoted = true; lineStarted = true }
                    ',' -> { row.add(cell.toString()); cell.setLength(0); lineStarted = true }
                    '\n' -> endRow()
                    '\r' -> if (i + 1 >= text.length || text[i + 1] != '\n') endRow()
                    else -> { cell.append(ch); lineStarted = true }
                }
            }
            i++
        }
        endRow()
        return rows
    }
}
