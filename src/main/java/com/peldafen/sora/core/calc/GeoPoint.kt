package com.peldafen.sora.core.calc

import kotlinx.serialization.Serializable

/** A latitude/longitude pair in decimal degrees — pure Kotlin (no Android types). */
@Serializable
data class GeoPoint(val lat: Double, val lon: Double)
