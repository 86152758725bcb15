/*
 * Runs a map search in two stages. Local matches, a parsed coordinate plus saved places, are
 * published first. When online is true, results from onlineGeo are then appended, while searching
 * and searchMessage report progress and outcome.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.geo.Coordinates
import com.peldafen.sora.core.geo.SearchResult
import com.peldafen.sora.core.places.PlacePointsCodec
import com.peldafen.sora.core.places.PlaceType

suspend fun MapViewModel.search(q: String, online: Boolean, near: GeoPoint?) {
    // Only a fully empty query clears the state; a blank query still runs the search.
    if (q.isEmpty()) {
        searchResults.value = emptyList(); searchMessage.value = null; return
    }
    val results = mutableListOf<SearchResult>()
    Coordinates.parse(q)?.let {
        results += SearchResult("Coordinates", Coordinates.format(it, CoordFormat.DD), it, "Position")
    }
    c.places.search(q).forEach { p ->
        val pts = PlacePointsCodec.decode(p.pointsJson)
        val geos = pts.map { it.geo }
        // Areas sit at the centroid of their points, other types at their first point; a null
        // position drops the place.
        val at = if (p.placeType == PlaceType.AREA) GeoMath.centroid(geos) else geos.firstOrNull()
        if (at != null) results += SearchResult(p.name, p.placeType.label, at, "Places")
    }
    // Local results are published before the online call, so they show while it runs.
    searchResults.value = results
    if (!online) { searchMessage.value = null; return }
    searching.value = true; searchMessage.value = null
    val r = runCatching { onlineGeo.search(q, near) }
    // Online results go after the local ones.
    r.onSuccess { on -> searchResults.value = results + on; if (on.isEmpty()) searchMessage.value = "Nothing found online" }
    r.onFailure { searchMessage.value = "Online search unavailable (no connection?)" }
    searching.value = false
}
