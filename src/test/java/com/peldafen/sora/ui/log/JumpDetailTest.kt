package com.peldafen.sora.ui.log

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.ui.account.waitFor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Signing a jump, through the detail's view model. (The signature dialog's focused text field keeps
 * Compose from idling under Robolectric, so this job runs one layer below the screen.)
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class JumpDetailTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val c = AppContainer(app)

    @After fun close() = AppDatabase.closeAndReset()

    private fun newJump(jump: JumpEntity, withTrack: Boolean = true): Pair<Long, JumpDetailViewModel> = runBlocking {
        val id = c.jumps.insert(jump)
        if (withTrack) c.jumps.addTrack(jumpTrack(id))
        val vm = JumpDetailViewModel(c, id)
        // The screen collects the track; the view model's save and exports read it from there.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.track.collect {} }
        if (withTrack) waitFor { vm.track.value.takeIf { it.isNotEmpty() } }
        id to vm
    }

    @Test
    fun signingWritesThePngAndStoresNameAndLicence() = runBlocking {
        val (id, vm) = newJump(JumpEntity(jumpNumber = 9, startedAt = 0, notes = "kept"), withTrack = false)
        val pad = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        var saved: JumpEntity? = null
        vm.saveSignature(pad, "Kai Coach", "D-1234", waitFor { vm.jump.value }) { saved = it }
        waitFor { saved }
        val stored = c.jumps.get(id)!!
        assertEquals("Kai Coach", stored.signatureName)
        assertEquals("D-1234", stored.signatureLicence)
        assertEquals("kept", stored.notes)
        val png = File(stored.signaturePath!!)
        assertEquals(File(app.filesDir, "signatures/jump_$id.png"), png)
        val decoded = BitmapFactory.decodeFile(png.path)
        assertEquals(40, decoded.width)
    }
}
