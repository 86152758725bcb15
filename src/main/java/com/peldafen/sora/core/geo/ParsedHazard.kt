package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.HazardKind

/**
 * One Overpass hazard geom. If [closed] the path is an area boundary footprint (a polygon ring,
 * first==last); otherwise a centerline polyline.
 */
data class ParsedHazard(val kind: HazardKind, val name: String, val closed: Boolean, val points: List<GeoPoint>)
