package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.plan.Engine
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.RoutedLeg
import com.peldafen.sora.core.plan.TagClass
import com.peldafen.sora.core.plan.WayTags

import kotlinx.serialization.json.JsonObject

/** GeoJSON layer builder for the route plan overlay.
 *
 * Two collections: "solid" (route lines, anchors and the cursor marker) and
 * "dashed" (straight legs and off-path segments). Route lines carry a `leg`
 * property and anchors an `anchor` property so taps can be mapped back.
 *
 * Two route renderers:
 * - analysed: per-segment haloed+colored paint, dashed run when off-path
 *   OR along straight legs;
 * - preview: per-leg, notes win the color, missing legs render as a gray
 *   straight dash between their anchors.
 */
object PlanLayers {
    const val KIND = "plan"
    const val LEG = "leg"
    const val ANCHOR = "anchor"

    const val ROUTE_COLOR = "#2962FF"
    const val START = "#34C759"
    const val END = "#FF3B30"
    private const val CASING = "#FFFFFF"

    fun build(
        draft: PlanDraft,
        legs: List<RoutedLeg?>,
        analysis: RouteAnalysis?,
        colorBy: PlanColorBy,
        selected: Int?,
        cursor: GeoPoint?,
    ): PlanLayersJson {
        val solid = mutableListOf<JsonObject>()
        val dashed = mutableListOf<JsonObject>()
        // The analysed renderer needs at least two track vertices to draw a line. With fewer
        // vertices, or no analysis, the per-leg preview is drawn instead.
        if (analysis != null && analysis.track.n >= 2) {
            routeFromAnalysis(analysis, colorBy, solid, dashed)
        } else {
            routeFromLegs(draft, legs, solid, dashed)
        }
        // Anchors are appended after all route features, so they come later in the solid
        // collection than any route line.
        anchors(draft, selected, solid)
        if (cursor != null) {
            solid += GeoJson.point(cursor, mapOf(
                "color" to "#00E5FF", "radius" to 8,
                "stroke" to "#003040", "strokeWidth" to 3,
            ))
        }
        return PlanLayersJson(GeoJson.collection(solid), GeoJson.collection(dashed))
    }

    /** The per-vertex color category. */
    fun segmentClass(a: RouteAnalysis, i: Int, colorBy: PlanColorBy): TagClass {
        val t = a.track
        // A negative tag index means the vertex has no way tags. An index outside the tag table
        // also yields a null way.
        val way = t.tag[i].takeIf { it >= 0 }?.let { t.tags.getOrNull(it) }
        return when (colorBy) {
            PlanColorBy.GRADE -> WayTags.STEEPNESS[WayTags.steepnessClass(a.gradePct[i])]
            PlanColorBy.SURFACE -> WayTags.surface(way, t.offPath[i])
            // A leg with no recorded engine is classed as STRAIGHT here.
            PlanColorBy.WAYTYPE -> WayTags.wayType(way, t.offPath[i], t.legEngines.getOrElse(t.leg[i])
            { Engine.STRAIGHT })
            PlanColorBy.SAC -> WayTags.sac(way)
        }
    }

    // --- analysed: split at leg boundaries and style changes (halo) -------

    private fun routeFromAnalysis(
        a: RouteAnalysis, colorBy: PlanColorBy,
        solid: MutableList<JsonObject>, dashed: MutableList<JsonObject>,
    ) {
        // Vertex i styles the segment from vertex i to vertex i+1. That segment is dashed when it
        // is off-path or its leg's engine is STRAIGHT.
        fun isDashed(i: Int) = a.track.offPath[i] || a.track.legEngines.getOrNull(a.track.leg[i]) == Engine.STRAIGHT
        fun pts(from: Int, to: Int) = (from..to).map { GeoPoint(a.track.lat[it], a.track.lon[it]) }
        val n = a.track.n
        // casing pass — one halo run per style-uniform span
        var i = 0
        // There are n-1 segments, indexed 0 to n-2.
        while (i < n - 1) {
            var j = i
            // The run grows while the next segment stays in the same leg with the same dash style.
            // It covers vertices i..j+1, so neighbouring runs share their boundary vertex and
            // leave no gap. With n=5 and one uniform leg, j ends at 3 and the run spans vertices
            // 0..4.
            while (j + 1 < n - 1 && a.track.leg[j + 1] == a.track.leg[i] && isDashed(j + 1) == isDashed(i)) j++
            val halo = GeoJson.line(pts(i, j + 1), mapOf(
                "color" to CASING, "width" to 9, "opacity" to 0.9, "plan" to "route", LEG to a.track.leg[i]))
            (if (isDashed(i)) dashed else solid) += halo
            // The next run starts at the segment right after this run.
            i = j + 1
        }
        // color pass
        i = 0
        // Runs here also split on class changes, so each colour run lies inside one halo run. All
        // halos are already in the lists, so they precede the colour lines in each collection.
        while (i < n - 1) {
            val cls = segmentClass(a, i, colorBy)
            var j = i
            while (j + 1 < n - 1 && a.track.leg[j + 1] == a.track.leg[i] && isDashed(j + 1) == isDashed(i) &&
                segmentClass(a, j + 1, colorBy) == cls) j++
            val line = GeoJson.line(pts(i, j + 1), mapOf(
                "color" to cls.color, "width" to 5, "plan" to "route", LEG to a.track.leg[i]))
            (if (isDashed(i)) dashed else solid) += line
            i = j + 1
        }
    }

    // --- preview: per-leg fallback ----------------------------------------

    private fun routeFromLegs(
        draft: PlanDraft, legs: List<RoutedLeg?>,
        solid: MutableList<JsonObject>, dashed: MutableList<JsonObject>,
    ) {
        // Leg i spans anchors i and i+1, so anchors must number at least legCount+1.
        for (i in 0 until draft.legCount) {
            val leg = legs.getOrNull(i)
            // A leg that is absent or has fewer than two points is drawn as a gray dash with no
            // halo.
            if (leg == null || leg.size < 2) {
                dashed += GeoJson.line(listOf(draft.anchors[i].geo, draft.anchors[i + 1].geo),
                    mapOf("color" to "#90A4AE", "width" to 3, "plan" to "route", LEG to i))
                continue
            }
            val pts = (0 until leg.size).map { leg.point(it) }
            val target = if (leg.engine == Engine.STRAIGHT) dashed else solid
            target += GeoJson.line(pts, mapOf("color" to CASING, "width" to 9, "opacity" to 0.9,
                "plan" to "route", LEG to i))
            target += GeoJson.line(pts, mapOf("color" to (if (leg.note != null) "#FF6D00" else ROUTE_COLOR),
                "width" to 5, "plan" to "route", LEG to i))
        }
    }

    // --- anchors -----------------------------------------------------------

    private fun anchors(draft: PlanDraft, selected: Int?, out: MutableList<JsonObject>) {
        val last = draft.anchors.lastIndex
        draft.anchors.forEachIndexed { i, ap ->
            val start = i == 0
            // With a single anchor, only the start styling applies.
            val end = i == last && last > 0
            val sel = selected == i
            val fill = when { start -> START; end -> END; else -> CASING }
            // start and finish are lettered, the others carry their index
            val label = when { start -> "S"; end -> "F"; else -> i.toString() }
            out += GeoJson.point(ap.geo, mapOf(
                "color" to fill,
                "radius" to if (sel) 14 else 11,
                "stroke" to when { sel -> "#FFD600"; start || end -> CASING; else -> ROUTE_COLOR },
                "strokeWidth" to if (sel) 4 else 3,
                "label" to label,
                // label drawn inside the circle without a halo
                "inside" to true, "textSize" to 12, "haloWidth" to 0,
                "textColor" to if (start || end) CASING else "#0D47A1",
                "plan" to ANCHOR, ANCHOR to i,
            ))
        }
    }

    /** Hit-id → result; null for other kinds or a missing index. */
    fun hitOf(kind: String?, anchor: Number?, leg: Number?): PlanHit? = when (kind) {
        // Indices may arrive as any Number type, and toInt truncates them.
        ANCHOR -> anchor?.let { PlanHit.Point(it.toInt()) }
        "route" -> leg?.let { PlanHit.Route(it.toInt()) }
        else -> null
    }
}
