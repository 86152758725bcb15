package com.peldafen.sora.core.calc

import kotlin.math.hypot

/** Distance from a geographic point to a hazard shape (polygon, polyline, or a single point). Pure,
 *  on a locally-planar frame. */
object HazardProximity {

    /** Distance in metres from [p] to the shape. Closed shapes are filled; open shapes are polylines. */
    fun distanceM(shape: HazardShape, p: GeoPoint): Double {
        // An empty shape is never within any finite withinM.
        if (shape.points.isEmpty()) return Double.MAX_VALUE
        return when {
            // A closed shape with fewer than 3 points is measured as a polyline or point.
            shape.closed && shape.points.size >= 3 -> GeoMath.distanceToPolygonM(shape.points, p)
            shape.points.size == 1 -> GeoMath.distanceM(shape.points[0], p)
            else -> {
                // Polyline: min distance to any segment, using the local tangent plane.
                var min = Double.MAX_VALUE
                for (i in 0 until shape.points.lastIndex) {
                    // The frame is centred on p, so p is the origin and t projects it onto the
                    // segment.
                    val (ax, ay) = LocalFrame.toEN(p, shape.points[i])
                    val (bx, by) = LocalFrame.toEN(p, shape.points[i + 1])
                    val dx = bx - ax; val dy = by - ay
                    val len2 = dx * dx + dy * dy
                    // A zero-length segment is treated as point a.
                    val t = if (len2 == 0.0) 0.0 else ((-ax) * dx + (-ay) * dy) / len2
                    val tc = t.coerceIn(0.0, 1.0)
                    min = minOf(min, hypot(ax + dx * tc, ay + dy * tc))
                }
                min
            }
        }
    }

    /** The single nearest shape within [withinM] metres, or null. */
    fun nearest(shapes: List<HazardShape>, p: GeoPoint, withinM: Double): HazardHit? =
        shapes.map { HazardHit(it, distanceM(it, p)) }
            .filter { it.distanceM <= withinM }
            .minByOrNull { it.distanceM }
}
