/*
 * Builds jump fixtures through the container's jump repository: first the jump row, then points
 * keyed to the id that insert returns.
 */
package com.peldafen.sora.core.account

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity

/** Logs a jump with a 20-point track (freefall, then canopy) and returns its id. */
internal suspend fun AppContainer.jumpWithTrack(number: Int, type: String = "Belly"): Long {
    val start = 1_700_000_000_000L + number * 86_400_000L
    val id = jumps.insert(
        JumpEntity(
            jumpNumber = number, startedAt = start, dzName = "Test DZ", jumpType = type,
            exitAltitudeFt = 13_500, deployAltitudeFt = 3_500, freefallSeconds = 55, canopySeconds = 240,
        ),
    )
    // Twenty points 5 s apart, each 200 m lower; points 0 to 11 fall at 50 m/s as FREEFALL, and
    // points 12 to 19 sink at 5 m/s as CANOPY.
    jumps.addTrack(
        (0 until 20).map { i ->
            TrackPointEntity(
                jumpId = id, timeMillis = start + i * 5_000L, latitude = 46.0 + i * 2e-4, longitude = 7.0,
                gpsAltitudeMslM = 4_500.0 - i * 200, aglM = 4_000.0 - i * 200, verticalSpeedMps = if (i < 12) -50.0 else -5.0,
                groundSpeedMps = 12.0, phase = if (i < 12) "FREEFALL" else "CANOPY",
            )
        },
    )
    return id
}
