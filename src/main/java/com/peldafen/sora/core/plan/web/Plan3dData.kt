package com.peldafen.sora.core.plan.web

import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.maps.PlanLayers
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.TreeSet
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The 3-D viewer's payload, as one JSON document.
 *
 * The coordinate lists are **subsampled** to about [MAX_POINTS]; the decision
 * points (anchors) and the last point are always kept.
 *
 * The colour runs are built from [PlanLayers.segmentClass], so the 3-D ribbon
 * is coloured by the same classification as the 2-D view.
 */
class Plan3dData(
    val json: String,
    /** Original track index of every row in [json]'s `coords`. */
    val sampleOf: IntArray,
) {
    /** Row in the subsampled arrays nearest track [sample]. */
    fun pointFor(sample: Int): Int {
        val idx = sampleOf
        var lo = 0
        var hi = idx.size - 1
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (idx[mid] < sample) lo = mid + 1 else hi = mid
        }
        // Picks whichever neighbour is nearer to sample; on a tie the later row wins. A sample
        // past the last index maps to the last row.
        return if (lo > 0 && sample - idx[lo - 1] < idx[lo] - sample) lo - 1 else lo
    }

    companion object {
        /** Target number of sampled track points; anchors and the last point
         *  are kept on top of the regular sampling. */
        const val MAX_POINTS = 8_000

        fun build(
            a: RouteAnalysis,
            draft: PlanDraft,
            colorBy: PlanColorBy,
            base: Plan3dBase,
            exaggeration: Double,
            sources: (String) -> MapSource?,
            attribution: String,
        ): Plan3dData {
            val track = a.track
            val n = track.n
            // Subsample, always keeping the decision points.
            val step = max(1, (n + MAX_POINTS - 1) / MAX_POINTS)
            // The TreeSet drops duplicates and keeps indices ascending. pointFor's binary search
            // relies on that order.
            val keep = TreeSet<Int>()
            var i = 0
            while (i < n) { keep.add(i); i += step }
            keep.add(n - 1)
            // Anchors outside the track's index range are ignored rather than failing.
            track.anchorAt.forEach { if (it in 0 until n) keep.add(it) }
            val sel = keep.toIntArray()

            /** One solid-colour stretch of ribbon: rows a..b of the subsampled
             *  arrays, with its colour and whether it is drawn dashed. */
            data class Run(val color: String, val dashed: Boolean, var a: Int, var b: Int)
            val runs = ArrayList<Run>()
            // Each pair of consecutive rows forms one edge, so a single row yields no runs.
            for (k in 0 until sel.size - 1) {
                val at = sel[k]
                // Each edge's style comes from the track segment starting at its first sampled
                // point. Points skipped by sampling do not affect the colour.
                val tc = PlanLayers.segmentClass(a, at.coerceAtMost(n - 2), colorBy)
                val dashed = track.offPath[at.coerceAtMost(n - 2)] ||
                    track.legEngines.getOrNull(track.leg[at.coerceAtMost(n - 2)]) == Engine.STRAIGHT
                val last = runs.lastOrNull()
                // Adjacent edges with the same colour and dash state merge, so a and b are row
                // indices into coords, not track indices.
                if (last != null && last.color == tc.color && last.dashed == dashed && last.b == k) {
                    last.b = k + 1
                } else {
                    runs.add(Run(tc.color, dashed, k, k + 1))
                }
            }

            // The bounds start inverted so the first point sets them. They cover every track
            // point, not only the sampled rows.
            var west = 180.0
            var east = -180.0
            var south = 90.0
            var north = -90.0
            for (p in 0 until n) {
                west = minOf(west, track.lon[p]); east = maxOf(east, track.lon[p])
                south = minOf(south, track.lat[p]); north = maxOf(north, track.lat[p])
            }

            val json = buildJsonObject {
                put("coords", buildJsonArray {
                    for (idx in sel) add(buildJsonArray {
                        add(JsonPrimitive(roundSix(track.lon[idx])))
                        add(JsonPrimitive(roundSix(track.lat[idx])))
                    })
                })
                put("dist", buildJsonArray { for (idx in sel) add(JsonPrimitive(track.dist[idx].roundToInt())) })
                // Missing elevation (NaN) is written as 0.
                put("ele", buildJsonArray {
                    for (idx in sel) add(JsonPrimitive(a.ele[idx].takeIf { !it.isNaN() }?.roundToInt() ?: 0))
                })
                put("runs", buildJsonArray {
                    for (r in runs) add(buildJsonObject {
                        put("c", r.color); put("a", r.a); put("b", r.b)
                        if (r.dashed) put("d", true)
                    })
                })
                put("anchors", buildJsonArray {
                    draft.anchors.forEachIndexed { ix, a ->
                        val start = ix == 0
                        // ix > 0 makes a lone anchor a start, never a finish.
                        val end = ix == draft.anchors.size - 1 && ix > 0
                        add(buildJsonObject {
                            put("lon", a.lon); put("lat", a.lat)
                            // Via labels use the anchor's position in the draft, so the first via
                            // is "1".
                            put("label", if (start) "S" else if (end) "F" else ix.toString())
                            put("color", if (start) "#34C759" else if (end) "#FF3B30" else "#FFFFFF")
                            if (!start && !end) put("via", true)
                        })
                    }
                })
                put("bounds", buildJsonArray {
                    add(buildJsonArray { add(JsonPrimitive(west)); add(JsonPrimitive(south)) })
                    add(buildJsonArray { add(JsonPrimitive(east)); add(JsonPrimitive(north)) })
                })
                // Every base with an available source, not just the active one.
                put("bases", buildJsonObject {
                    for (b in Plan3dBase.entries) {
                        // A base whose sourceId is null, or whose source cannot be resolved, is
                        // left out.
                        val src = b.sourceId?.let(sources) ?: continue
                        put(b.name, buildJsonObject {
                            put("url", "soratile://${src.id}/{z}/{x}/{y}")
                            put("maxzoom", src.maxZoom)
                            put("attribution", src.attribution)
                        })
                    }
                })
                put("base", base.name)
                put("exaggeration", exaggeration)
                // Fly-to zoom chosen by route length in km.
                val km = track.length / 1000.0
                // For example, a 12 km route gets zoom 14.8.
                put("flyZoom", when {
                    km < 5 -> 15.5
                    km < 20 -> 14.8
                    km < 80 -> 14.0
                    else -> 13.0
                })
                put("attribution", attribution)
            }.toString()
            // sel is returned as sampleOf, so row r of every array corresponds to track point
            // sel[r].
            return Plan3dData(json, sel)
        }

        // Rounds to 6 decimal places (about 0.1 m).
        private fun roundSix(v: Double): Double = Math.round(v * 1e6) / 1e6
    }
}
