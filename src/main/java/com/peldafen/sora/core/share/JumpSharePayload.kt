package com.peldafen.sora.core.share

import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.math.abs
import kotlin.math.roundToLong

const val FT_PER_M = 3.28084

/**
 * Pure builder for a jump's share payload JSON.
 *
 * Arrays pass through [buildArr], folding null and non-finite values to
 * `JsonNull` (never dropping them — the arrays must stay length-aligned
 * with `t`).
 */
object JumpSharePayload {

    /**
     * The "ph" array stores indexes into this list, and the list itself is written as "phases".
     * Reordering it changes what every emitted index means.
     */
    val PHASES = listOf("GROUND", "CLIMB", "FREEFALL", "CANOPY", "LANDED")

    private val json = Json { ignoreUnknownKeys = true }

    /** The title of a shared jump, capped at 120 characters. */
    fun title(jump: JumpEntity): String =
        "Jump #${jump.jumpNumber}${if (jump.dzName.isNotBlank()) " at ${jump.dzName}" else ""}".take(120)

    /**
     * Builds the payload for [jump] + its [track].
     *
     * Throws [IllegalArgumentException] if [id] is not a valid share id or the
     * track has fewer than two points.
     */
    fun build(
        id: String,
        jump: JumpEntity,
        track: List<TrackPointEntity>,
        dz: DropZoneEntity?,
        visibility: String,
        includeNotes: Boolean,
        includeWinds: Boolean,
        appVersion: String,
    ): String {
        // Checked before anything is built, so a bad id never yields partial output.
        require(ShareIds.PATTERN.matches(id)) { "bad share id" }
        // Two points are required, which also makes first() below safe.
        require(track.size >= 2) { "a track with at least two points is needed" }

        // Sorting makes t0 the earliest fix, so every "t" value is non-negative and ascending.
        val points = track.sortedBy { it.timeMillis }
        val t0Millis = points.first().timeMillis

        val doc = buildJsonObject {
            put("v", 1)
            put("id", id)
            put("visibility", visibility)
            putJsonObject("app") {
                put("name", "Sora")
                put("version", appVersion)
            }
            putJsonObject("jump") {
                put("number", jump.jumpNumber)
                put("title", title(jump))
                put("startedAt", jump.startedAt)
                put("type", jump.jumpType.take(40))
                put("aircraft", jump.aircraft.takeIf { it.isNotBlank() }?.take(60))
                // Feet converted to metres.
                put("exitAltM", jump.exitAltitudeFt?.let { (it / FT_PER_M).roundTo(10.0) })
                put("deployAltM", jump.deployAltitudeFt?.let { (it / FT_PER_M).roundTo(10.0) })
                put("freefallS", jump.freefallSeconds)
                put("canopyS", jump.canopySeconds)
                // Clamped + rounded.
                put("maxDescentMps", jump.maxDescentRateMps?.coerceIn(0.0, 299.0)?.roundTo(10.0))
                put("landingToTargetM", jump.distanceToTargetM?.coerceIn(0.0, 999999.0)?.roundTo(10.0))
                // The key is always written. It holds null when notes are excluded or blank.
                put("notes", if (includeNotes) jump.notes.takeIf { it.isNotBlank() }?.take(5000) else null)
            }
            // Unlike the null-valued fields, the whole "dz" object is left out when there is no
            // drop zone.
            if (dz != null) {
                putJsonObject("dz") {
                    put("name", dz.name.take(120))
                    put("lat", dz.latitude)
                    put("lon", dz.longitude)
                    put("elevM", dz.elevationM)
                    put("targetLat", dz.targetLat)
                    put("targetLon", dz.targetLon)
                }
            }
            // "canopy" block: omitted if either field is null. Rounded to
            // 0.01 m/s.
            val canopyAirspeed = jump.canopyAirspeedMps
            val canopyDescent = jump.canopyDescentMps
            if (canopyAirspeed != null && canopyDescent != null) {
                putJsonObject("canopy") {
                    put("airspeedMps", canopyAirspeed.roundTo(100.0))
                    put("descentMps", canopyDescent.roundTo(100.0))
                }
            }
            // Winds are embedded only when opted in AND stored JSON parses;
            // parsed to a JsonElement so it nests as a JSON object, not a
            // quoted string.
            val windsJson = if (includeWinds) jump.windsAloftJson else null
            // Malformed stored JSON yields null instead of throwing. The "winds" key is present
            // either way.
            put("winds", windsJson?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() } ?: JsonNull)

            putJsonObject("track") {
                put("t0", t0Millis)
                put("phases", JsonArray(PHASES.map { JsonPrimitive(it) }))
                // Seconds since t0 at 0.1 s, for example 12345 ms after t0 becomes 12.3.
                put("t", buildArr(points.map { ((it.timeMillis - t0Millis) / 1000.0).roundTo(10.0) }))
                // Six decimal places of latitude and longitude.
                put("lat", buildArr(points.map { it.latitude.roundTo(1e6) }))
                put("lon", buildArr(points.map { it.longitude.roundTo(1e6) }))
                // Altitudes rounded to 0.1 m (MSL outside -999…14999 m becomes
                // null, AGL is clamped to it); vs and gs clamped and rounded
                // to 0.01 m/s.
                put("msl", buildArr(points.map { it.gpsAltitudeMslM?.takeIf { m -> m in -999.0..14999.0 }?.roundTo(10.0) }))
                put("agl", buildArr(points.map { it.aglM.coerceIn(-999.0, 14999.0).roundTo(10.0) }))
                put("vs", buildArr(points.map { it.verticalSpeedMps.coerceIn(-299.0, 299.0).roundTo(100.0) }))
                put("gs", buildArr(points.map { it.groundSpeedMps.coerceIn(0.0, 299.0).roundTo(100.0) }))
                // A phase not found in PHASES gives indexOf -1, which is coerced to 0 (GROUND).
                put("ph", JsonArray(points.map { JsonPrimitive(PHASES.indexOf(it.phase).coerceAtLeast(0)) }))
            }
        }
        // The output is compact JSON with no pretty-printing.
        return doc.toString()
    }

    /** Rounds to the nearest 1/[scale]. */
    private fun Double.roundTo(scale: Double): Double = (this * scale).roundToLong() / scale

    /** JSON array from a column whose per-point values may be unknown
     *  (null) or non-finite — both map to JsonNull. The finiteness test
     *  compares against Double.MAX_VALUE, which also fails for NaN. */
    private fun buildArr(values: List<Double?>): JsonArray = JsonArray(
        values.map { v ->
            if (v != null && abs(v) <= Double.MAX_VALUE) JsonPrimitive(v) else JsonNull
        },
    )
}
