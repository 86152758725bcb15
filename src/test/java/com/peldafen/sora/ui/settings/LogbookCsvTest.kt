/*
 * Puts two jumps on one rig, exports the logbook to a temporary CSV and imports that same file
 * again. Then it checks that the imported copies keep their numbers, rig, altitude and notes.
 * Finally it feeds in a CSV with unknown columns and expects a refusal that adds no jumps.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.tap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings → Data & backup: the logbook out to a CSV file and back in, and a foreign CSV refused. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class LogbookCsvTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val files = TemporaryFolder()
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() = server.close()

    /**
     * Filtering by drop zone name keeps the count to this test's jumps only.
     */
    private fun logged(dz: String) = runBlocking { c.jumps.allLogged() }.filter { it.dzName == dz }

    @Test
    fun exportsAndImportsBackAndRefusesUnknownColumns() {
        val rig = runBlocking {
            // The export must name the rig, and the import must map that name back to the same rig
            // id.
            val rig = c.gear.insertRig(RigEntity(name = "Javelin Odyssey"))
            // The notes contain a comma, so they survive the round trip only if the CSV keeps the
            // field whole.
            c.jumps.insert(JumpEntity(jumpNumber = 41, startedAt = 1_717_063_200_000L, dzName = "Csv Field", rigId = rig,
                exitAltitudeFt = 13_000, notes = "sunset, two-way"))
            // Jump 42 has no exit altitude, so its imported copy is expected to have null.
            c.jumps.insert(JumpEntity(jumpNumber = 42, startedAt = 1_717_070_400_000L, dzName = "Csv Field", rigId = rig))
            rig
        }
        rule.openSettings()
        rule.tap("Data & backup")

        val csv = files.newFile("logbook.csv")
        rule.tap("Export logbook (CSV)")
        rule.pick(csv)
        rule.eventually { rule.shown("Logbook exported") }
        assertTrue(csv.readText().contains("Javelin Odyssey"))

        // Importing the same file adds copies next to the originals rather than replacing them: 2
        // originals plus 2 imports make 4.
        rule.tap("Import jumps (CSV from Sora or another logbook)")
        rule.pick(csv)
        rule.eventually { rule.shown("Imported 2 jumps") }
        // The originals have the same numbers, so only the IMPORT source tells the copies apart.
        val back = logged("Csv Field").filter { it.source == "IMPORT" }.sortedBy { it.jumpNumber }
        assertEquals(listOf(41, 42), back.map { it.jumpNumber })
        assertEquals(listOf(rig, rig), back.map { it.rigId })
        assertEquals(listOf(13_000, null), back.map { it.exitAltitudeFt })
        assertEquals("sunset, two-way", back[0].notes)

        // Neither header is a recognised column, so the import should find no jumps.
        val foreign = files.newFile("other.csv").apply { writeText("colour,flavour\nred,sweet\n") }
        rule.tap("Import jumps (CSV from Sora or another logbook)")
        rule.pick(foreign)
        rule.eventually { rule.shown("No jumps found. Columns recognised: none") }
        // Still 2 originals plus 2 imports: the foreign file added nothing.
        assertEquals(4, logged("Csv Field").size)
    }
}
