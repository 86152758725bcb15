package com.peldafen.sora.core.plan.web

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.maps.MapSource
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the compact data the 3D jump viewer reads: parallel arrays sampled from the imported
 * track, a key-moment page index per phase (exit / deployment / landing), and the tile sources
 * the base-map switcher may use.
 *
 * The track is decimated to at most about [MAX_POINTS] samples, always keeping the last point and
 * the key-moment points, and the view starts five track points before the exit.
 *
 * Altitude is the ground level at the landing point minus that point's [TrackPointEntity.aglM],
 * plus each point's own [TrackPointEntity.aglM], never below the ground under the point.
 */
class Jump3dData(
    /** The viewer data as a JSON object literal. */
    val json: String,
    /** Full-resolution track indices of the kept samples, in ascending order. */
    val sampleOf: IntArray,
    val exit: Int,
    val deploy: Int,
    val land: Int,
) {
    /**
     * Position in the sampled arrays of the sample nearest to the full-resolution track index
     * [fullIndex] (binary search over [sampleOf]).
     */
    fun pointFor(fullIndex: Int): Int {
        // Lower-bound search: the loop ends at the first kept sample at or after fullIndex, or at
        // the last sample when every kept index is smaller. An empty array returns 0.
        var lo = 0
        var hi = sampleOf.lastIndex
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (sampleOf[mid] < fullIndex) lo = mid + 1 else hi = mid
        }
        // The earlier neighbour wins only when strictly closer, so a tie goes to the later sample.
        if (lo > 0 && fullIndex - sampleOf[lo - 1] < sampleOf[lo] - fullIndex) return lo - 1
        return lo
    }

    companion object {
        /** Phase order the viewer maps `ph` indices onto. */
        val PHASES = listOf("GROUND", "CLIMB", "FREEFALL", "CANOPY", "LANDED")

        const val MAX_POINTS = 6_000

        /**
         * Track indices of exit (first freefall point, else the deployment), deployment (first
         * canopy point, or -1) and landing (first landed point, else the last point).
         */
        fun keyMoments(track: List<TrackPointEntity>): Triple<Int, Int, Int> {
            val deploy = track.indexOfFirst { it.phase == "CANOPY" }
            // With neither freefall nor canopy points, both exit and deploy are -1. The view then
            // starts at 0 and the JSON reports -1 for both.
            val exit = track.indexOfFirst { it.phase == "FREEFALL" }.takeIf { it >= 0 } ?: deploy
            val land = track.indexOfFirst { it.phase == "LANDED" }.takeIf { it >= 0 } ?: track.lastIndex
            return Triple(exit, deploy, land)
        }

        fun build(
            track: List<TrackPointEntity>,
            ground: DoubleArray,
            dzElevationM: Double?,
            target: GeoPoint?,
            base: Plan3dBase,
            exaggeration: Double,
            sources: (String) -> MapSource?,
            attribution: String,
        ): Jump3dData {
            require(track.size >= 2) { "a track with at least two points is needed" }

            val (exit, deploy, land) = keyMoments(track)

            // Ground level at the landing point: terrain model there, else the DZ elevation,
            // else MSL minus AGL, else 0.
            val landing = track[land]
            // ground may be shorter than the track or hold NaN; both count as no terrain value.
            val landGround = ground.getOrNull(land)
                ?.takeIf { !it.isNaN() }
                ?: dzElevationM
                ?: (landing.gpsAltitudeMslM?.let { it - landing.aglM } ?: 0.0)

            // Level the track's AGL values are measured from.
            val aglDatum = landGround - landing.aglM

            // Points without terrain use the landing ground level.
            val groundM = DoubleArray(track.size) { i ->
                ground.getOrNull(i)?.takeIf { !it.isNaN() } ?: landGround
            }

            val altM = DoubleArray(track.size) { i ->
                max(aglDatum + track[i].aglM, groundM[i])
            }

            // Start of the 3D view: five track points before the exit.
            val startAt = maxOf(0, exit - 5)

            // Decimate: a fixed stride for the bulk, plus the last point and the key points.
            val step = maxOf(1, (track.size + MAX_POINTS - 1) / MAX_POINTS)
            // The sorted set removes duplicates and keeps indices ascending, which pointFor and
            // pageOf rely on.
            val keep = sortedSetOf<Int>()
            for (i in 0 until track.size step step) keep.add(i)
            keep.add(track.size - 1)
            // Start and key moments are always kept, so their pages land on exact samples.
            keep.add(startAt)
            // deploy, and then exit, can be -1.
            listOf(exit, deploy, land).forEach { if (it in track.indices) keep.add(it) }
            val indices = keep.toIntArray()

            // If landing comes before the view start, the bounds still cover the start point.
            val endAt = maxOf(land, startAt)
            var minLon = 180.0
            var maxLon = -180.0
            var minLat = 90.0
            var maxLat = -90.0
            // This range is never empty, so the inverted initial extremes are always replaced.
            for (i in startAt..endAt) {
                val p = track[i]
                minLon = min(minLon, p.longitude)
                maxLon = max(maxLon, p.longitude)
                minLat = min(minLat, p.latitude)
                maxLat = max(maxLat, p.latitude)
            }
            if (target != null) {
                minLon = min(minLon, target.lon)
                maxLon = max(maxLon, target.lon)
                minLat = min(minLat, target.lat)
                maxLat = max(maxLat, target.lat)
            }

            val t0 = track[0].timeMillis
            val json = buildJsonObject {
                // Seconds since the first track point, in tenths: 12,345 ms gives 123.45, rounded
                // to 123, then 12.3.
                put("t", buildJsonArray { indices.forEach { add(((track[it].timeMillis - t0) / 100.0).roundToInt() / 10.0) } })
                put("coords", buildJsonArray {
                    indices.forEach {
                        add(buildJsonArray { add(roundSixDecimals(track[it].longitude)); add(roundSixDecimals(track[it].latitude)) })
                    }
                })
                put("alt", buildJsonArray { indices.forEach { add(altM[it].roundTenths()) } })
                put("gnd", buildJsonArray { indices.forEach { add(groundM[it].roundTenths()) } })
                // A phase not in PHASES maps to 0.
                put("ph", buildJsonArray { indices.forEach { add(PHASES.indexOf(track[it].phase).coerceAtLeast(0)) } })
                put("phases", buildJsonArray { PHASES.forEach { add(it) } })
                put("exit", pageOf(indices, exit))
                put("deploy", pageOf(indices, deploy))
                put("land", pageOf(indices, land))
                put("start", pageOf(indices, startAt))
                put("target", target?.let { buildJsonArray { add(it.lon); add(it.lat) } } ?: JsonNull)
                put("bounds", buildJsonArray {
                    add(buildJsonArray { add(minLon); add(minLat) })
                    add(buildJsonArray { add(maxLon); add(maxLat) })
                })
                putJsonObject("bases") {
                    Plan3dBase.entries.forEach { b ->
                        val source = b.sourceId?.let(sources) ?: return@forEach
                        putJsonObject(b.name) {
                            put("url", "soratile://${source.id}/{z}/{x}/{y}")
                            put("maxzoom", source.maxZoom)
                            put("attribution", source.attribution)
                        }
                    }
                }
                put("base", base.name)
                put("exaggeration", exaggeration)
                put("attribution", attribution)
            }
            return Jump3dData(json = json.toString(), sampleOf = indices, exit = exit, deploy = deploy, land = land)
        }

        /** Position of a key moment in the sampled arrays, or -1 when the track never contains it. */
        private fun pageOf(indices: IntArray, sourceIndex: Int): Int {
            if (sourceIndex < 0) return -1
            val slot = indices.indexOfFirst { it >= sourceIndex }
            // Indices past the last kept sample map to the last page.
            return if (slot >= 0) slot else indices.lastIndex
        }

        /**
         * Six decimals of a degree is about 0.1 m.
         */
        private fun roundSixDecimals(v: Double): Double = Math.round(v * 1_000_000.0) / 1_000_000.0

        /** Rounds to one decimal place. */
        private fun Double.roundTenths(): Double = (this * 10.0).roundToInt() / 10.0
    }
}
