/*
 * Serializable coordinate record with optional ele, t and s fields defaulting to null.
 */
package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.Serializable

@Serializable
data class PlacePoint(
    val lat: Double,
    val lon: Double,
    val ele: Double? = null,
    val t: Long? = null,
    val s: Int? = null,
) {
    /**
     * Recomputed on each access; drops ele, t and s.
     */
    val geo: GeoPoint
        get() = GeoPoint(lat, lon)
}
