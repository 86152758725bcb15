package com.peldafen.sora.ui.places

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points

/**
 * Move point [index] of a saved shape to [to]. Replaces that vertex of [p] with
 * the new coordinate (re-enriching its elevation, keeping the old one only as a
 * fallback for the offline/null case), and writes the whole point list back.
 * An out-of-range [index] is ignored.
 */
internal suspend fun PlacesViewModel.movePoint(p: PlacemarkEntity, index: Int, to: GeoPoint) {
    val pts = p.points.toMutableList()
    // This is checked before the elevation lookup, so a bad index does no lookup and no write.
    if (index !in pts.indices) return
    val ele = runCatching { c.elevation.elevation(to) }.getOrNull()
        ?: pts[index].ele // keep prior altitude when no elevation is available
    // copy keeps every other field of the vertex.
    pts[index] = pts[index].copy(lat = to.lat, lon = to.lon, ele = ele)
    // The whole list is written back, not just the changed vertex.
    c.places.setPoints(p, pts)
}
