/*
 * Bundles chosen units for altitude, speed, temperature and distance; altitude defaults to feet,
 * speed to knots.
 */
package com.peldafen.sora.core.calc

data class UnitPrefs(
    val altitude: AltitudeUnit = AltitudeUnit.FEET,
    val speed: SpeedUnit = SpeedUnit.KNOTS,
    val temperature: TempUnit = TempUnit.C,
    val distance: DistanceUnit = DistanceUnit.KM
)
