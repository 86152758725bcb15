/*
 * Summary figures for a place: a point count and two lengths are always set, while area,
 * elevation, time and speed values may be null.
 */
package com.peldafen.sora.core.places

/**
 * As a data class, equality and copy() cover all eighteen properties.
 */
data class PlaceStats(
    val points: Int,
    val lengthM: Double,
    val length3dM: Double,
    val areaM2: Double?,
    val perimeterM: Double?,
    val minEleM: Double?,
    val maxEleM: Double?,
    val gainM: Double?,
    val lossM: Double?,
    val startTime: Long?,
    val endTime: Long?,
    val durationS: Long?,
    val movingS: Long?,
    val avgSpeedMps: Double?,
    val movingSpeedMps: Double?,
    val maxSpeedMps: Double?,
    val maxClimbMps: Double?,
    val maxDescentMps: Double?,
)
