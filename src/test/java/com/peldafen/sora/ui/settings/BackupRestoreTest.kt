/*
 * Writes one jump, a profile name and two user files, then backs everything up into a temporary
 * zip and checks the zip's entries. Next it deletes all data and checks that the jumps, the
 * settings and both files are gone. Last it restores from the zip and checks that the jump and the
 * files come back. The restore is called as a plain function with the application, because the
 * screen's own Restore ends the process.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.ui.account.eventually
import com.peldafen.sora.ui.account.shown
import com.peldafen.sora.ui.account.tap
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Settings → Data & backup: a backup zip of everything, "Delete all my data", and restoring the zip. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class BackupRestoreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val files = TemporaryFolder()
    private val server = StubServer().start()
    private val c get() = rule.activity.appContainer

    @After
    fun tearDown() = server.close()

    @Test
    fun backupHoldsEverythingDeleteEmptiesAndRestoreBringsItBack() {
        val app = rule.activity.application
        // Both files sit under subfolders of filesDir, and the zip must keep them under the same
        // relative paths.
        val signature = File(app.filesDir, "signatures/jump-7.png").apply { parentFile!!.mkdirs(); writeText("sig") }
        val overlay = File(app.filesDir, "overlays/chart.png").apply { parentFile!!.mkdirs(); writeText("chart") }
        runBlocking {
            // The jump fills the database and the name fills the settings file, so both files have
            // content to back up.
            c.jumps.insert(JumpEntity(jumpNumber = 7, startedAt = 1_717_063_200_000L, dzName = "Backup Field"))
            c.settings.update { it.copy(profileName = "Kept Name") }
        }
        rule.openSettings()
        rule.tap("Data & backup")

        val zip = files.newFile("sora-backup.zip")
        rule.tap("Back up everything")
        rule.pick(zip)
        rule.eventually { rule.shown("Backup saved") }
        // Compared as a set, so the order of entries does not matter, but the set must be exactly
        // these four: the database, the preferences file and the two user files.
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertEquals(
            setOf("paradrop.db", "paradrop_settings.preferences_pb", "signatures/jump-7.png", "overlays/chart.png"),
            entries.toSet(),
        )

        rule.withDialog(rule.onNodeWithText("Delete all my data")) { rule.tap("Delete everything") }
        // onboardingDone going back to false shows that the settings were reset, not only the
        // jumps.
        rule.eventually { runBlocking { c.jumps.allLogged() }.isEmpty() && !runBlocking { c.settings.current() }.onboardingDone }
        assertFalse(signature.exists() || overlay.exists())
        // With the settings gone the app starts over with the onboarding.
        rule.eventually { !rule.shown("Data & backup") }

        // The screen's Restore also restarts the app by ending its process, which would end this
        // test; the same step from a context that is no activity restores without the restart.
        val message = mutableStateOf<String?>(null)
        runBlocking { restoreBackup(app, Uri.fromFile(zip), message) }
        // The test expects the message to stay null when the restore succeeds.
        assertEquals(null, message.value)
        val restored = runBlocking { AppDatabase.getInstance(app).jumpDao().allLogged() }
        assertEquals(listOf("Backup Field"), restored.map { it.dzName })
        // The restore writes the files back to the same paths with their old contents.
        assertTrue(signature.readText() == "sig" && overlay.readText() == "chart")
    }
}
