/*
 * A serializable anchor point with an id, coordinates and optional name, exposed as a GeoPoint.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.Serializable

@Serializable
data class Anchor(val id: Long, val lat: Double, val lon: Double, val name: String? = null) {
    /**
     * Builds a new GeoPoint from lat and lon on every access.
     */
    val geo: GeoPoint get() = GeoPoint(lat, lon)
}
