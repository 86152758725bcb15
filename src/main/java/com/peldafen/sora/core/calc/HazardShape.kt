package com.peldafen.sora.core.calc

/**
 * A named hazard outline. Closed shapes with at least three points are treated as filled
 * polygons, other shapes as polylines (or a single point).
 */
data class HazardShape(
    val name: String,
    val label: String,
    val points: List<GeoPoint>,
    val closed: Boolean,
)
