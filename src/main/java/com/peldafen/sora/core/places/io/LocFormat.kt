/*
 * Reads geocaching .loc XML into waypoint places. Each waypoint with a coord that has parseable
 * lat and lon gives one place, and other waypoints are dropped.
 */
package com.peldafen.sora.core.places.io

import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType

/** Geocaching .loc (XML): waypoint points. */
object LocFormat {
    fun read(bytes: ByteArray, fallbackName: String): ImportResult {
        val places = Xml.parse(bytes).descendants("waypoint").mapNotNull { wp ->
            val coord = wp.kid("coord") ?: return@mapNotNull null
            val lat = coord.getAttribute("lat").toDoubleOrNull() ?: return@mapNotNull null
            val lon = coord.getAttribute("lon").toDoubleOrNull() ?: return@mapNotNull null
            val nameEl = wp.kid("name")
            // When the name element has an id, the id becomes the title and the name text the
            // description. Otherwise the text is the title and the description is empty.
            val id = nameEl?.getAttribute("id").orEmpty()
            val nm = nameEl?.textContent?.trim().orEmpty()
            ParsedPlace(PlaceType.WAYPOINT, id.ifBlank { nm }, listOf(PlacePoint(lat, lon)), description = if (id.isBlank()) "" else nm)
        }
        // The fallback name is used as the result's name.
        return ImportResult(fallbackName, places)
    }
}
