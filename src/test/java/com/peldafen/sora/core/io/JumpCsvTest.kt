/*
 * Round-trips JumpEntity values through JumpCsv.export and JumpCsv.import. Between the two steps
 * it reads the raw text with CsvCodec to check the header and the row order. It also checks that a
 * CSV with none of the known columns yields no jumps.
 */
package com.peldafen.sora.core.io

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.data.JumpEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Locale

/** The logbook CSV: what export writes comes back through import; foreign files are refused. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class JumpCsvTest {

    /**
     * Parses local time with the JVM default zone into epoch milliseconds; export and import have
     * to agree on it for the round trip to match.
     */
    private fun at(text: String) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text)!!.time

    @Test
    fun exportThenImportGivesTheSameJumps() {
        // The first jump puts a comma, quotes and a newline into text fields, and these only
        // survive if the CSV quoting is read back correctly.
        val jumps = listOf(
            JumpEntity(
                jumpNumber = 8, startedAt = at("2024-06-01 14:05"), dzName = "Sora, \"North\" field",
                aircraft = "Caravan", jumpType = "Belly", rigId = 2, exitAltitudeFt = 13000,
                deployAltitudeFt = 3500, freefallSeconds = 58, canopySeconds = 240,
                distanceToTargetM = 12.0, cutaway = true, landingLat = 46.5, landingLon = 7.25,
                notes = "Two-way, good exit\nline two",
            ),
            JumpEntity(jumpNumber = 7, startedAt = at("2024-05-31 09:30"), dzName = "Sora DZ"),
        )
        // Rig 2 is exported under the name "Blue rig".
        val text = JumpCsv.export(jumps, mapOf(2L to "Blue rig"))
        val rows = CsvCodec.parse(text)
        assertEquals(JumpCsv.HEADER, rows.first())
        // Rows come out ordered by jump number, 7 before 8, although the list gives 8 first.
        assertEquals(listOf("7", "8"), rows.drop(1).map { it.first() })

        // Both rows carry their own numbers, and these come back unchanged despite firstJumpNumber
        // 100.
        val back = JumpCsv.import(text, firstJumpNumber = 100)
        assertEquals(0, back.skipped)
        // 15 of the header's columns are recognised on import.
        assertEquals(15, back.mappedColumns.size)
        val expected = jumps.sortedBy { it.jumpNumber }.map { it.copy(rigId = null, source = "IMPORT") }
        // The rig is written by name and not looked up again on import.
        assertEquals(expected, back.jumps)
    }

    @Test
    fun fileWithUnknownColumnsIsRefused() {
        val result = JumpCsv.import("colour,weight\nred,80\nblue,75\n", firstJumpNumber = 1)
        assertTrue(result.jumps.isEmpty())
        // Both data rows count as skipped; the header row does not.
        assertEquals(2, result.skipped)
        assertTrue(result.mappedColumns.isEmpty())
    }
}
