/*
 * Result of SpotCalculator.plan; the two window points are null when no tested exit offset can
 * reach the target.
 */
package com.peldafen.sora.core.calc

data class SpotPlan(
    val jumpRunHeadingDeg: Double,
    val exitPoint: GeoPoint,
    val openingPoint: GeoPoint,
    val freefallDrift: Drift,
    val windowStart: GeoPoint?,
    val windowEnd: GeoPoint?,
    val groundSpeedKt: Int,
    val separationSeconds: Int,
    val exitWindDirDeg: Int,
    val exitWindKt: Int,
)
