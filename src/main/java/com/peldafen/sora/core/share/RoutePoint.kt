package com.peldafen.sora.core.share

/** A point on a share's route line (lat/lon + color). */
data class RoutePoint(val lat: Double, val lon: Double, val color: Int)
