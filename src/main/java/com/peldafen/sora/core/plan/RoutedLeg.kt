package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import kotlinx.serialization.Serializable

/**
 * The object every [LegRouter] returns for one pair of consecutive ordered waypoints.
 *
 * Geometry is kept as parallel arrays: `lat[i]`, `lon[i]` and `ele[i]` describe vertex `i`.
 * `ele[i]` is NaN where no height is known.
 */
@Serializable
class RoutedLeg(
    /** Which tier actually produced this leg. */
    val engine: Engine,
    val lat: DoubleArray,
    val lon: DoubleArray,
    val ele: DoubleArray,
    val runs: List<TagRun> = emptyList(),
    /** Raw per-vertex routed tags; empty for engines that don't emit them. */
    val tags: List<Map<String, String>> = emptyList(),
    /** Router-reported time in seconds for this leg; null if absent. */
    val routerTimeS: Double? = null,
    val note: String? = null,
) {
    /**
     * Vertex count comes from lat alone; nothing checks that lon and ele match its length, so a
     * shorter array fails on reads past its end.
     */
    val size: Int get() = lat.size
    /**
     * Drops ele; throws IndexOutOfBoundsException unless i is in 0 until size.
     */
    fun point(i: Int) = GeoPoint(lat[i], lon[i])

    companion object {
        /** A straight two-vertex leg with no elevation and a single run over both vertices. */
        fun straight(from: GeoPoint, to: GeoPoint, engine: Engine = Engine.STRAIGHT, note: String? = null): RoutedLeg =
            RoutedLeg(
                engine = engine,
                lat = doubleArrayOf(from.lat, to.lat),
                lon = doubleArrayOf(from.lon, to.lon),
                ele = doubleArrayOf(Double.NaN, Double.NaN),
                runs = listOf(TagRun(0, 1)),
                note = note,
            )
    }
}
