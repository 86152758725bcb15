/*
 * Formats nullable measurements into display strings according to the user's UnitPrefs, and every
 * function here turns a null input into the placeholder "—". Each function branches on the
 * relevant preference enum, converts with fixed factors and rounds at the end. Distance and pace
 * choose imperial or metric from the distance setting, and when that setting is AUTO they follow
 * the altitude unit instead. No state is kept between calls.
 */
package com.peldafen.sora.core.calc

import kotlin.math.roundToInt

/**
 * Pure display-formatting helpers. Convert from SI (meters / m/s / Celsius) to
 * the user's chosen aviation units at *presentation time only*.
 */
object Units {

    fun altitudeFromFeet(feet: Int?, prefs: UnitPrefs): String {
        feet ?: return "—"
        return when (prefs.altitude) {
            AltitudeUnit.FEET -> "%,d ft".format(feet)
            // Feet are divided by 3.28084 and then rounded, so 10,000 ft becomes "10,048 m"; the
            // "%,d" pattern adds locale grouping separators.
            AltitudeUnit.METERS -> "%,d m".format((feet / FT_PER_M).roundToInt())
        }
    }

    fun altitudeFromMeters(meters: Double?, prefs: UnitPrefs): String {
        meters ?: return "—"
        return when (prefs.altitude) {
            // For example 1,000 m times 3.28084 is 3280.84, which rounds to "3,281 ft".
            AltitudeUnit.FEET -> "%,d ft".format((meters * FT_PER_M).roundToInt())
            AltitudeUnit.METERS -> "%,d m".format(meters.roundToInt())
        }
    }

    /** Bare number without unit. */
    fun altitudeNumber(meters: Double, prefs: UnitPrefs): String = when (prefs.altitude) {
        AltitudeUnit.FEET -> "%,d".format((meters * FT_PER_M).roundToInt())
        AltitudeUnit.METERS -> "%,d".format(meters.roundToInt())
    }

    fun speedFromKnots(knots: Double?, prefs: UnitPrefs): String {
        knots ?: return "—"
        return when (prefs.speed) {
            SpeedUnit.KNOTS -> "${knots.roundToInt()} kt"
            // Knots are converted with fixed factors of 1.852 km/h, 1.15078 mph and 0.514444 m/s
            // per knot, so 20 kt shows as "37 km/h".
            SpeedUnit.KMH -> "${(knots * 1.852).roundToInt()} km/h"
            SpeedUnit.MPH -> "${(knots * 1.15078).roundToInt()} mph"
            SpeedUnit.MS -> "${(knots * 0.514444).roundToInt()} m/s"
        }
    }

    /**
     * Metres per second become knots by dividing by 0.514444 and then go through the knot
     * formatting, so 10 m/s is 19.44 kt and shows as "19 kt".
     */
    fun speedFromMps(mps: Double?, prefs: UnitPrefs): String =
        speedFromKnots(mps?.let { it / 0.514444 }, prefs)

    fun temperature(celsius: Double?, prefs: UnitPrefs): String {
        celsius ?: return "—"
        return when (prefs.temperature) {
            TempUnit.C -> "${celsius.roundToInt()}°C"
            // For example 20 °C becomes 20 * 9 / 5 + 32 = 68, shown as "68°F".
            TempUnit.F -> "${(celsius * 9 / 5 + 32).roundToInt()}°F"
        }
    }

    fun distance(meters: Double?, prefs: UnitPrefs): String {
        meters ?: return "—"
        // AUTO takes its cue from the altitude unit: with feet it shows feet below about a mile
        // and one-decimal miles above that, otherwise metres below 1 km and one-decimal km above;
        // for example 2,500 m with FEET gives "1.6 mi".
        if (prefs.distance == DistanceUnit.AUTO) {
            return if (prefs.altitude == AltitudeUnit.FEET &&
                meters < 1609.0
            ) {
                "${(meters * FT_PER_M).roundToInt()} ft"
            } else if (prefs.altitude == AltitudeUnit.FEET) {
                "%.1f mi".format(meters / 1609.344)
            } else if (meters < 1_000) {
                "${meters.roundToInt()} m"
            } else {
                "%.1f km".format(meters / 1_000)
            }
        }
        return when (prefs.distance) {
            DistanceUnit.MI -> when {
                // Below 160.9 m (about 0.1 mi) the value shows in feet, below 16,093 m (10 mi) it
                // shows miles to two decimals, and beyond that to one decimal.
                meters < 160.9 ->
                    "${(meters * FT_PER_M).roundToInt()} ft"
                meters < 16093.0 ->
                    "%.2f mi".format(meters / 1609.344)
                else -> "%.1f mi".format(meters / 1609.344)
            }
            DistanceUnit.NM -> {
                val nm = meters / 1852.0
                when {
                    // Under 0.1 NM the value falls back to feet or metres according to the
                    // altitude unit; for example 5,000 m gives "2.70 NM".
                    meters < 185.2 ->
                        if (prefs.altitude == AltitudeUnit.FEET) "${(meters * FT_PER_M).roundToInt()} ft"
                        else "${meters.roundToInt()} m"
                    meters < 18520.0 -> "%.2f NM".format(nm)
                    else -> "%.1f NM".format(nm)
                }
            }
            else -> when {
                // Any other distance unit formats metrically: 750 m stays "750 m", 4,321 m gives
                // "4.32 km" and 12,345 m gives "12.3 km".
                meters < 1_000 -> "${meters.roundToInt()} m"
                meters < 10_000 -> "%.2f km".format(meters / 1_000)
                else -> "%.1f km".format(meters / 1_000)
            }
        }
    }

    fun pace(mps: Double?, prefs: UnitPrefs): String {
        // Speeds below 0.3 m/s show the placeholder instead of a very long pace.
        if (mps == null || mps < 0.3) return "—"
        val imperial = prefs.distance == DistanceUnit.MI ||
                (prefs.distance == DistanceUnit.AUTO && prefs.altitude == AltitudeUnit.FEET)
        // This is the number of seconds needed to cover one mile or one km; for example 2.5 m/s in
        // metric gives 400 s, shown as "6:40 /km".
        val secondsPer = ((if (imperial) 1609.344 else 1_000.0) / mps)
            .roundToInt()
        return "%d:%02d /%s".format(secondsPer / 60, secondsPer % 60, if (imperial) "mi" else "km")
    }

    fun visibility(meters: Double?): String {
        meters ?: return "—"
        // Values of 10 km or more collapse into a capped "10+ km" label.
        return if (meters >= 10_000) "10+ km" else "%.1f km".format(meters / 1_000)
    }

    fun duration(seconds: Int?): String {
        seconds ?: return "—"
        // For example 125 seconds shows as "2m 5s".
        return if (seconds < 60) "$seconds s" else "${seconds / 60}m ${seconds % 60}s"
    }

    fun compass(deg: Double): String = AviationFormulas.degreesToDirection(deg.toFloat())

    fun bearing(deg: Double?): String {
        deg ?: return "—"
        // The value is rounded, wrapped and zero-padded to three digits, so 359.6 rounds to 360
        // and shows as "000°".
        return "%03d°".format(deg.roundToInt() % 360)
    }

    private const val FT_PER_M = 3.28084
}
