package com.peldafen.sora.core.io

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.JumpSource
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.JumpPhaseDetector
import com.peldafen.sora.jump.JumpSample
import kotlin.math.hypot

/**
 * Turns parsed FlySight fixes into one logbook jump and its track. The fixes are run through the
 * same [JumpPhaseDetector] as a live session, so exit, deployment and landing, and the phase of
 * every track point, follow the live rules.
 */
object FlySightImporter {

    private const val FT_PER_M = 3.28084

    /** The jump row and its track points; the points carry jump id 0 until the jump is stored. */
    data class Imported(val jump: JumpEntity, val points: List<TrackPointEntity>)

    /**
     * Builds the jump from [samples] (in time order), or returns null when they hold no jump
     * (no exit and no canopy opening). Heights are above the landing ground: the lowest fix
     * after the highest one. The drop zone, if given, names the jump and gives the target the
     * landing distance is measured from.
     */
    fun build(
        samples: List<FlySightSample>,
        dropZone: DropZoneEntity?,
        jumpNumber: Int,
        rigId: Long?,
        jumpType: String,
    ): Imported? {
        if (samples.size < 2) return null
        val top = samples.indices.maxBy { samples[it].hMslM }
        val groundMsl = samples.subList(top, samples.size).minOf { it.hMslM }

        val detector = JumpPhaseDetector()
        // FlySight's velD is positive downward; the app's vertical speed is negative downward.
        val jumpSamples = samples.map {
            JumpSample(it.timeMillis, it.hMslM - groundMsl, -it.velD, hypot(it.velN, it.velE))
        }
        val detected = jumpSamples.map { s -> detector.update(s); detector.phase }
        val summary = detector.summary()
        if (!summary.isJump()) return null

        // The detector dates exit, deployment and landing back to where they began, after it has
        // already moved on; the points take their phase from those times.
        val points = samples.mapIndexed { i, f ->
            val t = f.timeMillis
            val phase = when {
                summary.landingTimeMillis != null && t >= summary.landingTimeMillis -> JumpPhase.LANDED
                summary.deployTimeMillis != null && t >= summary.deployTimeMillis -> JumpPhase.CANOPY
                summary.exitTimeMillis != null && t >= summary.exitTimeMillis -> JumpPhase.FREEFALL
                detected[i] == JumpPhase.CLIMB -> JumpPhase.CLIMB
                else -> JumpPhase.GROUND
            }
            TrackPointEntity(
                jumpId = 0,
                timeMillis = t,
                latitude = f.lat,
                longitude = f.lon,
                gpsAltitudeMslM = f.hMslM,
                aglM = jumpSamples[i].aglM,
                verticalSpeedMps = jumpSamples[i].verticalSpeedMps,
                groundSpeedMps = jumpSamples[i].groundSpeedMps,
                phase = phase.name,
            )
        }

        // The landing point is the first fix at or after the landing, else the last fix.
        val landingFix = summary.landingTimeMillis
            ?.let { lt -> samples.firstOrNull { it.timeMillis >= lt } }
            ?: samples.last()
        val landing = GeoPoint(landingFix.lat, landingFix.lon)

        val jump = JumpEntity(
            jumpNumber = jumpNumber,
            startedAt = summary.exitTimeMillis ?: samples.first().timeMillis,
            dzId = dropZone?.id,
            dzName = dropZone?.name.orEmpty(),
            aircraft = dropZone?.defaultAircraft.orEmpty(),
            jumpType = jumpType,
            rigId = rigId,
            exitAltitudeFt = summary.exitAglM?.let { (it * FT_PER_M).toInt() },
            deployAltitudeFt = summary.deployAglM?.let { (it * FT_PER_M).toInt() },
            freefallSeconds = summary.freefallSeconds,
            canopySeconds = summary.canopySeconds,
            maxDescentRateMps = summary.maxDescentRateMps.takeIf { it > 0.0 },
            landingLat = landing.lat,
            landingLon = landing.lon,
            distanceToTargetM = dropZone?.let { GeoMath.distanceM(landing, it.target) },
            source = JumpSource.IMPORT.name,
        )
        return Imported(jump, points)
    }
}
