/*
 * Builds a winds-aloft table for one forecast hour. samplesAt reads winds at tower heights and at
 * pressure levels from an HourlySeries and returns them sorted by height above ground.
 * profileFromSamples chooses target altitudes, takes wind from windAt and temperature from
 * temperatureAt by interpolation, and then passes the rows to markShear. markShear flags a row
 * when it differs sharply from the row below it. profile chains these steps together for a given
 * hour index.
 */
package com.peldafen.sora.core.calc

import com.peldafen.sora.core.weather.HourlySeries
import com.peldafen.sora.core.weather.OpenMeteoClient
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Builds winds-aloft tables from hourly model data: interpolates wind and
 * temperature to standard altitudes and marks shear between adjacent rows.
 */
object UpperWindsCalculator {
    /**
     * The table extends this many feet above the exit altitude.
     */
    const val ABOVE_EXIT_FT = 5_000
    private const val FT_PER_M = 3.28084
    /**
     * These are the markShear thresholds: a direction change over 60° counts only when both rows
     * carry at least 5 kt, and a speed change counts when it is over 15 kt.
     */
    const val SHEAR_DIRECTION_DEG = 60.0
    const val SHEAR_SPEED_KT = 15.0
    const val SHEAR_MIN_SPEED_KT = 5.0
    /**
     * These are the candidate row altitudes in feet AGL, with 0 standing for the surface row.
     */
    val STANDARD_ROWS_FT = listOf(0, 1_000, 3_000, 6_000, 9_000, 12_000, 14_000,
        18_000, 24_000, 30_000, 35_000)

    fun samplesAt(hourly: HourlySeries, index: Int, dzElevationM: Double): List<WindLevelSample> {
        val out = mutableListOf<WindLevelSample>()
        // A tower height is skipped when either its speed or its direction is missing, and only
        // the 10 m sample gets a temperature, taken from temperature_2m.
        for (agl in listOf(10, 80, 120, 180)) {
            val sp = hourly.value("wind_speed_${agl}m", index)
            val dir = hourly.value("wind_direction_${agl}m", index)
            if (sp != null && dir != null) {
                out += WindLevelSample(
                    heightAglM = agl.toDouble(), heightMslM = dzElevationM + agl,
                    wind = WindVector.fromSpeedDirection(sp, dir),
                    temperatureC = if (agl == 10) hourly.value("temperature_2m", index) else null,
                    source = "${agl}m",
                )
            }
        }
        for (lev in OpenMeteoClient.PRESSURE_LEVELS) {
            val level = lev.toInt()
            // A pressure level is skipped if any one of geopotential height, speed or direction is
            // missing.
            val gph = hourly.value("geopotential_height_${level}hPa", index)
                ?: continue
            val sp = hourly.value("wind_speed_${level}hPa", index)
                ?: continue
            val dir = hourly.value("wind_direction_${level}hPa", index)
                ?: continue
            // Geopotential height is used as the MSL height in metres, so subtracting the dropzone
            // elevation gives the height above ground.
            val agl = gph - dzElevationM
            // Levels at 200 m AGL or lower are dropped, and so is NaN because the negated
            // comparison excludes it; this keeps them from mixing in with the tower-height
            // samples.
            if (!(agl > 200)) continue
            out += WindLevelSample(
                heightAglM = agl, heightMslM = gph,
                wind = WindVector.fromSpeedDirection(sp, dir),
                temperatureC = hourly.value("temperature_${level}hPa", index),
                source = "${level}hPa",
            )
        }
        // The samples must be in ascending order because windAt and temperatureAt scan adjacent
        // pairs on that assumption.
        return out.sortedBy { it.heightAglM }
    }

    fun windAt(samples: List<WindLevelSample>, heightAglM: Double): WindVector? {
        if (samples.isEmpty()) return null
        // A height below the lowest sample takes the lowest wind, while a height above the highest
        // sample gives null, and profileFromSamples then drops that row.
        if (heightAglM <= samples.first().heightAglM) return samples.first().wind
        if (heightAglM > samples.last().heightAglM) return null
        for (i in 0 until samples.lastIndex) {
            val lo = samples[i]; val hi = samples[i + 1]
            if (heightAglM in lo.heightAglM..hi.heightAglM) {
                val span = hi.heightAglM - lo.heightAglM
                // Two samples at the same height would make the span zero, so frac falls back to
                // 0; for example 100 m between samples at 80 m and 120 m gives frac 0.5.
                val frac = if (span <= 0) 0.0 else (heightAglM - lo.heightAglM) / span
                return WindVector.lerp(lo.wind, hi.wind, frac)
            }
        }
        return samples.last().wind
    }

    fun temperatureAt(samples: List<WindLevelSample>, heightAglM: Double): Double? {
        // Only samples that carry a temperature are used, and unlike windAt the result is clamped
        // at both ends instead of becoming null.
        val usable = samples.filter { it.temperatureC != null }
        if (usable.isEmpty()) return null
        if (heightAglM <= usable.first().heightAglM) return usable.first().temperatureC
        if (heightAglM >= usable.last().heightAglM) return usable.last().temperatureC
        for (i in 0 until usable.lastIndex) {
            val lo = usable[i]; val hi = usable[i + 1]
            if (heightAglM in lo.heightAglM..hi.heightAglM) {
                // For example, with 15 °C at 10 m and 10 °C at 500 m, a height of 255 m gives frac
                // 0.5 and a result of 12.5 °C.
                val frac = (heightAglM - lo.heightAglM) / (hi.heightAglM - lo.heightAglM)
                return lo.temperatureC!! + (hi.temperatureC!! - lo.temperatureC!!) * frac
            }
        }
        return null
    }

    fun profile(
        hourly: HourlySeries, hourIndex: Int, dzElevationM: Double,
        exitAltitudeFtAgl: Int, model: String, utcOffsetSeconds: Int = 0,
    ): WindsAloftProfile {
        val samples = samplesAt(hourly, hourIndex, dzElevationM)
        return profileFromSamples(
            samples, dzElevationM, exitAltitudeFtAgl, model,
            validTimeEpochSec = hourly.times.getOrNull(hourIndex) ?: 0L,
            utcOffsetSeconds = utcOffsetSeconds,
        )
    }

    /** Builds the altitude table from samples keyed by height above ground in meters. */
    fun profileFromSamples(
        samples: List<WindLevelSample>,
        dzElevationM: Double,
        exitAltitudeFtAgl: Int,
        model: String,
        validTimeEpochSec: Long,
        utcOffsetSeconds: Int = 0,
    ): WindsAloftProfile {
        // For example an exit at 13,000 ft gives maxFt 18,000 and targets of 0, 1000, 3000, 6000,
        // 9000, 12000, 13000, 14000 and 18000; distinct removes the duplicate when the exit
        // matches a standard row.
        val maxFt = exitAltitudeFtAgl + ABOVE_EXIT_FT
        val targets = (STANDARD_ROWS_FT.filter { it <= maxFt } +
            listOf(exitAltitudeFtAgl, maxFt)).distinct().sorted()

        val rows = targets.mapNotNull { altFt ->
            val agl = if (altFt == 0) 10.0 else altFt / FT_PER_M
            val wind = windAt(samples, agl) ?: return@mapNotNull null
            val msl = dzElevationM + agl
            WindsAloftRow(
                altitudeFtAgl = altFt,
                heightMslM = msl,
                directionDeg = wind.directionFrom.roundToInt() % 360,
                speedKt = wind.speed.roundToInt(),
                temperatureC = temperatureAt(samples, agl),
                windyLevel = WindyLevelMapper.levelFor(agl, msl),
                isExitRow = altFt == exitAltitudeFtAgl,
                aboveExit = altFt > exitAltitudeFtAgl,
            )
        }

        return WindsAloftProfile(
            validTimeEpochSec = validTimeEpochSec,
            utcOffsetSeconds = utcOffsetSeconds,
            model = model,
            dzElevationM = dzElevationM,
            rows = markShear(rows),
        )
    }

    fun markShear(rows: List<WindsAloftRow>): List<WindsAloftRow> {
        // With fewer than two rows there is nothing to compare.
        if (rows.size < 2) return rows
        // Sorting makes each row compare against the next lower altitude, and the first row is
        // never flagged.
        val ordered = rows.sortedBy { it.altitudeFtAgl }
        return ordered.mapIndexed { idx, row ->
            if (idx == 0) return@mapIndexed row
            val prev = ordered[idx - 1]
            val dirDelta = angularDifference(row.directionDeg.toDouble(), prev.directionDeg.toDouble())
            val speedDelta = abs(row.speedKt - prev.speedKt).toDouble()
            when {
                // Direction shear only counts when both layers carry meaningful wind.
                row.speedKt >= SHEAR_MIN_SPEED_KT && prev.speedKt >= SHEAR_MIN_SPEED_KT &&
                    dirDelta > SHEAR_DIRECTION_DEG ->
                    row.copy(
                        shear = true,
                        shearReason = "Direction changes ${dirDelta.roundToInt()}° from ${prev.altitudeFtAgl} ft",
                    )
                // Speed is checked only when the direction rule did not match, so each row carries
                // at most one reason; for example 10 kt rising to 28 kt gives "Speed changes 18 kt
                // from …".
                speedDelta > SHEAR_SPEED_KT ->
                    row.copy(
                        shear = true,
                        shearReason = "Speed changes ${speedDelta.roundToInt()} kt from ${prev.altitudeFtAgl} ft",
                    )
                else -> row
            }
        }
    }
}
