package com.peldafen.sora.ui.places

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkRepository

/**
 * Save freshly traced/scanned [points] as a new shape of [type]: enrich each
 * vertex with elevation (best-effort; shapes don't strictly need it), persist via
 * [PlacemarkRepository.add], and surface a confirmation. [name] may be blank —
 * the confirmation then shows the type's label instead.
 */
internal suspend fun PlacesViewModel.addShape(
    points: List<GeoPoint>, type: PlaceType, name: String, onCreated: (Long) -> Unit,
) {
    // Any failure drops every elevation to null, not only the failing one.
    val eles = runCatching { c.elevation.elevations(points) }.getOrNull()
    // getOrNull leaves an elevation null wherever the returned list is shorter than points.
    val pts = points.mapIndexed { i, point -> PlacePoint(point.lat, point.lon, eles?.getOrNull(i)) }
    val id = c.places.add(type, name, pts, color = PlacemarkRepository.colorFor(type))
    // Whitespace-only names count as blank. The label is only shown in the message; name is stored
    // as given.
    val shown = name.ifBlank { type.label }
    message.value = "Saved \u201c$shown\u201d"
    onCreated(id)
}
