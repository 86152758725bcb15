/*
 * Bundles camera center, zoom, bearing and north, south, east, west values into one read-only
 * value.
 */
package com.peldafen.sora.ui.mapcore

import com.peldafen.sora.core.calc.GeoPoint

data class CameraInfo(
    val center: GeoPoint,
    val zoom: Double,
    val bearing: Double,
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
)
