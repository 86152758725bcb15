// Stand-in for MapLibre Android's geometry types (org.maplibre.android.geometry): LatLng, LatLngBounds,
// LatLngQuad and VisibleRegion, as plain values (the real renderer is native code that does not load here).
package org.maplibre.android.geometry

/** A geographic position in degrees. */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

/** A latitude/longitude box. */
class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    fun contains(p: LatLng): Boolean =
        p.latitude in latitudeSouth..latitudeNorth && p.longitude in longitudeWest..longitudeEast

    /** Collects points; as in MapLibre, at least two are needed. */
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(p: LatLng): Builder = apply { points += p }
        fun includes(ps: List<LatLng>): Builder = apply { points += ps }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from fewer than two points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }

    override fun equals(other: Any?) = other is LatLngBounds && other.latitudeNorth == latitudeNorth &&
        other.longitudeEast == longitudeEast && other.latitudeSouth == latitudeSouth && other.longitudeWest == longitudeWest
    override fun hashCode() = listOf(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest).hashCode()
    override fun toString() = "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** Four corners of a georeferenced image, clockwise from the top left. */
data class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng)

/** The corners and bounds of what the map shows. */
class VisibleRegion(
    val farLeft: LatLng,
    val farRight: LatLng,
    val nearLeft: LatLng,
    val nearRight: LatLng,
    val latLngBounds: LatLngBounds,
)
