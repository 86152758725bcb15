package com.peldafen.sora.ui.log

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.calc.WindsAloftRow
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.net.ApiJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** One jump's detail: edit and save, sign-off, save to places, delete. */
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
    fun formEditsAreSavedAndMeasuredCanopyIsLearned() = runBlocking {
        val rig = c.gear.insertRig(RigEntity(name = "Blue"))
        val calm = WindsAloftProfile(0, 0, "ICON", 500.0, listOf(WindsAloftRow(3000, 1414.0, 270, 0, 5.0, "900h")))
        val (id, vm) = newJump(JumpEntity(jumpNumber = 5, startedAt = 0, isDraft = true,
            windsAloftJson = ApiJson.instance.encodeToString(WindsAloftProfile.serializer(), calm)))
        val form = mutableStateOf(waitFor { vm.jump.value })

        updateExitAltitude(form.value, true, form, "4000") // metres on screen, feet stored
        updateDeployAltitude(form.value, false, form, "3500")
        updateFreefallSeconds(form.value, form, "50")
        updateCanopySeconds(form.value, form, "x")
        updateDistanceToTarget(form.value, form, "12.5")
        updateCutaway(form.value, form, true)
        updateJumpRig(form.value, mutableStateOf(listOf(RigEntity(id = rig, name = "Blue"))), form, "Blue")
        val edited = form.value.copy(jumpNumber = 6, dzName = "Sora DZ", notes = "Good one", startedAt = 1000)
        assertEquals(13123, edited.exitAltitudeFt)
        assertEquals(3500, edited.deployAltitudeFt)
        assertNull(edited.canopySeconds)

        var done = false
        saveEntity(vm, edited) { done = true }
        waitFor { done.takeIf { it } }
        val stored = c.jumps.get(id)!!
        assertEquals(edited.copy(isDraft = false, canopyAirspeedMps = stored.canopyAirspeedMps,
            canopyDescentMps = stored.canopyDescentMps), stored)
        // Calm air: the canopy's airspeed is its ground speed, 10 m/s, sinking at 5 m/s.
        assertEquals(10.0, stored.canopyAirspeedMps!!, 0.1)
        assertEquals(5.0, stored.canopyDescentMps!!, 0.1)
        val settings = c.settings.current()
        assertEquals(10.0, settings.learnedAirspeedMps!!, 0.1)
        assertEquals(5.0, settings.learnedDescentMps!!, 0.1)
        assertEquals(1, settings.learnedSamples)

        // Saved again, it is no longer a draft: nothing more is learned.
        done = false
        saveEntity(vm, stored.copy(canopyAirspeedMps = null)) { done = true }
        waitFor { done.takeIf { it } }
        assertEquals(1, c.settings.current().learnedSamples)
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

    @Test
    fun trackGoesToPlacesAndTheJumpIsDeleted() = runBlocking {
        val (id, vm) = newJump(JumpEntity(jumpNumber = 12, startedAt = 0, dzName = "Sora DZ"))
        val placeId = vm.saveTrackToPlaces(waitFor { vm.jump.value })
        val place = c.places.get(placeId)!!
        assertEquals("Jump #12 Sora DZ", place.name)
        assertEquals("TRACK", place.type)

        var closed = false
        vm.delete { closed = true }
        waitFor { closed.takeIf { it } }
        assertNull(c.jumps.get(id))
        assertTrue(c.jumps.track(id).isEmpty())
        assertNotNull(c.places.get(placeId))
    }
}
