/*
 * Holds one station's code, name and coordinates as a serializable value.
 */
package com.peldafen.sora.core.weather

import kotlinx.serialization.Serializable

@Serializable
data class MetarStation(
    val icao: String,
    val name: String,
    val latitude: Double,
    val longitude: Double
)
