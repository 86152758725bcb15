package com.peldafen.sora.core.calc

/** Compass bearing (degrees, 0–360) from [a] to [b]. */
fun bearingTo(a: GeoPoint, b: GeoPoint): Double {
    val (east, north) = LocalFrame.toEN(a, b)
    // atan2(east, north) measures clockwise from north; adding 360 maps negative angles into
    // range.
    return (Math.toDegrees(Math.atan2(east, north)) + 360.0) % 360.0
}
