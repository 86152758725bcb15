package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import kotlinx.serialization.json.JsonObject

/** Builders for the map overlay layers (saved places, measuring, navigation). */
object PlaceLayers {
    /**
     * Every feature built here carries the place id under this key, including label dots and
     * start/end markers.
     */
    const val PID = "pid"

    /**
     * All saved places:
     *  - WAYPOINT → a pin (circle) at its point
     *  - AREA → a (filled) polygon + optional centroid label **dot** (a separate point
     *    feature)
     *  - ROUTE / TRACK → a line with the saved colour, a mid label **dot**, and a
     *    start/end marker pair when selected (direction).
     * [showLabels] controls the per-feature `label` property.
     */
    fun placemarks(
        list: List<DrawablePlace>,
        selectedId: Long?,
        showLabels: Boolean = true,
    ): String {
        // Sorting on a Boolean puts false first, so the selected place comes last and is drawn on
        // top; the stable sort keeps the rest in input order.
        val feats = buildList {
            // Draw the selected item LAST (top).
            list.sortedBy { it.id == selectedId }.forEach { p ->
                val sel = p.id == selectedId
                when (p.type) {
                    // A waypoint with no points adds nothing.
                    PlaceType.WAYPOINT -> p.points.firstOrNull()?.let { pt ->
                        add(
                            GeoJson.point(
                                pt,
                                mapOf(
                                    PID to p.id, "color" to p.color,
                                    "radius" to (if (sel) 10 else 7),
                                    "stroke" to (if (sel) "#FFD600" else "#FFFFFF"),
                                    "strokeWidth" to (if (sel) 3 else 2),
                                    "label" to p.name.takeIf { showLabels },
                                ),
                            ),
                        )
                    }
                    // Fewer than three points can't form a polygon, so neither the polygon nor its
                    // label is added.
                    PlaceType.AREA -> if (p.points.size >= 3) {
                        add(
                            GeoJson.polygon(
                                p.points,
                                mapOf(
                                    PID to p.id, "color" to p.color,
                                    "fillOpacity" to (if (sel) 0.35 else 0.18),
                                    // Selected polygons get a thicker outline.
                                    "width" to (if (sel) 5 else 2.5),
                                ),
                            ),
                        )
                        // The area's NAME is a separate point feature at the centroid.
                        if (showLabels) GeoMath.centroid(p.points)?.let { c -> add(labelPoint(c, p.name, p.id)) }
                    }
                    // A line needs two points; shorter lists add nothing. The label sits at index
                    // size / 2, so 5 points give index 2 and 4 points also give index 2.
                    PlaceType.ROUTE, PlaceType.TRACK -> if (p.points.size >= 2) {
                        add(
                            GeoJson.line(
                                p.points,
                                mapOf(
                                    PID to p.id, "color" to p.color,
                                    "width" to (if (sel) 6 else if (p.type == PlaceType.TRACK) 3.5 else 4),
                                ),
                            ),
                        )
                        // A separate label point at the line's middle vertex.
                        if (showLabels) add(labelPoint(p.points[p.points.size / 2], p.name, p.id))
                        // The start (green) and end (red) markers follow the line, so they draw
                        // over it.
                        if (sel) {
                            add(GeoJson.point(p.points.first(), mapOf(PID to p.id, "color" to "#34C759", "radius" to 6)))
                            add(GeoJson.point(p.points.last(), mapOf(PID to p.id, "color" to "#FF3B30", "radius" to 6)))
                        }
                    }
                }
            }
        }
        // An empty list still yields a valid, empty collection.
        return GeoJson.collection(feats)
    }

    /** An invisible, text-only point (no circle) — used to label areas and lines. */
    private fun labelPoint(at: GeoPoint, text: String, id: Long): JsonObject =
        GeoJson.point(
            at,
            mapOf(PID to id, "radius" to 0, "strokeWidth" to 0, "label" to text, "textSize" to 12),
        )

    /** Scratch overlay while the user draws: vertices + segments (+ closing edge) + live
     *  leg labels + a rubber-band preview from the last point up to [cursor]. */
    fun measure(
        points: List<GeoPoint>,
        area: Boolean,
        cursor: GeoPoint?,
        color: String,
        formatDistance: (Double) -> String,
    ): String {
        val feats = buildList {
            if (area && points.size >= 3) {
                // The fill's outline is kept near zero because the edges are drawn as separate
                // labelled segments below.
                add(GeoJson.polygon(points, mapOf("color" to color, "fillOpacity" to 0.20, "width" to 0.01)))
            }
            // The closing edge is added only for areas of three or more points, so 4 points give 3
            // legs plus 1 closing edge.
            val segments = (points.zipWithNext() + (if (area && points.size >= 3) listOf(points.last() to points.first()) else emptyList()))
            segments.forEach { (a, b) ->
                add(GeoJson.line(listOf(a, b), mapOf("color" to color, "width" to 4, "label" to formatDistance(GeoMath.distanceM(a, b)))))
            }
            // Rubber-band to the cursor (only if it's actually away from the last point).
            if (cursor != null && points.isNotEmpty() && GeoMath.distanceM(points.last(), cursor) > 0.5) {
                // The 0.5 m threshold stops a zero-length preview from showing a "0" label.
                add(GeoJson.line(listOf(points.last(), cursor), mapOf("color" to color, "width" to 2, "opacity" to 0.6, "label" to formatDistance(GeoMath.distanceM(points.last(), cursor)))))
            }
            // Vertices go last so they sit above the segments. The last one is larger (7 against
            // 5) to mark where the next leg starts.
            points.forEachIndexed { i, p ->
                add(GeoJson.point(p, mapOf("color" to "#FFFFFF", "stroke" to color, "strokeWidth" to 3, "radius" to (if (i == points.lastIndex) 7 else 5))))
            }
        }
        return GeoJson.collection(feats)
    }

    /** The navigation line: remaining route, a straight guide to the target (labelled
     *  with its distance), and a marker on the target. */
    fun navLine(from: GeoPoint?, target: GeoPoint?, remainingPath: List<GeoPoint>, formatDistance: (Double) -> String): String {
        val feats = buildList {
            // A single point can't form a line, so the remaining path is skipped.
            if (remainingPath.size >= 2) add(GeoJson.line(remainingPath, mapOf("color" to "#00E5FF", "width" to 5, "opacity" to 0.8)))
            if (from != null && target != null) {
                add(GeoJson.line(listOf(from, target), mapOf("color" to "#E040FB", "width" to 3, "label" to formatDistance(GeoMath.distanceM(from, target)))))
            }
            // The target marker is drawn even when the current position is unknown.
            if (target != null) {
                add(GeoJson.point(target, mapOf("color" to "#E040FB", "radius" to 9, "stroke" to "#FFFFFF", "strokeWidth" to 3)))
            }
        }
        return GeoJson.collection(feats)
    }

    /** Summary helper: total length + (for areas) area. */
    fun summary(points: List<GeoPoint>, area: Boolean): Pair<Double, Double?> =
        PlaceStatsCalculator.pathLength(points, area) to (if (area && points.size >= 3) PlaceStatsCalculator.area(points) else null)
}
