package com.peldafen.sora.ui.log

import android.os.Looper
import com.peldafen.sora.core.data.TrackPointEntity
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where view-model coroutines resume) until [get] gives a value, while the
 * database works on its own threads.
 */
internal fun <T : Any> waitFor(timeoutMs: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    error("timed out")
}

/**
 * A stored jump's track, one fix a second heading north: [climb] s in the aircraft at 4000 m,
 * then freefall at 50 m/s to 1500 m, then canopy at 10 m/s ground speed and 5 m/s down to the
 * ground.
 */
internal fun jumpTrack(jumpId: Long, t0: Long = 1_717_063_200_000L, climb: Int = 5): List<TrackPointEntity> {
    val points = mutableListOf<TrackPointEntity>()
    var agl = 4000.0
    var lat = 46.0
    var t = 0
    fun add(phase: String, vs: Double, gs: Double) {
        points += TrackPointEntity(jumpId = jumpId, timeMillis = t0 + t * 1000L, latitude = lat, longitude = 7.0,
            gpsAltitudeMslM = agl + 500, aglM = agl, verticalSpeedMps = vs, groundSpeedMps = gs, phase = phase)
        t++
    }
    repeat(climb) { add("CLIMB", 0.0, 40.0); lat += 40 / 111_195.0 }
    while (agl > 1500) { add("FREEFALL", -50.0, 5.0); agl -= 50; lat += 5 / 111_195.0 }
    while (agl > 0) { add("CANOPY", -5.0, 10.0); agl -= 5; lat += 10 / 111_195.0 }
    add("LANDED", 0.0, 0.0)
    return points
}
