package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.GoNoGoResult
import com.peldafen.sora.core.calc.LandingDirection
import com.peldafen.sora.core.calc.SunTimes
import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.data.DropZoneEntity

/**
 * Everything the app knows right now about a single drop zone. Pure data —
 * winds-aloft depends on the hour and on the exit altitude, see [windsAloft].
 */
data class DzConditions(
    val dz: DropZoneEntity,
    val fetchedAt: Long,
    val model: String,
    val forecast: OpenMeteoForecast,
    /** Current weather reading, null when unavailable. */
    val current: CurrentWeather?,
    /** Nearest METAR. Null when none was available. */
    val metar: AviationMetarResponse?,
    val metarIcao: String?,
    val metarDistanceKm: Double?,
    /** Model-estimated % cloud cover in the low, mid and high layers. */
    val cloudLowPct: Int?,
    val cloudMidPct: Int?,
    val cloudHighPct: Int?,
    /** Estimated cloud base (ft AGL). */
    val estimatedBaseFtAgl: Int?,
    /** Cloud ceiling (ft AGL). */
    val ceilingFtAgl: Int?,
    /** Whether [ceilingFtAgl] is observed rather than model-estimated. */
    val ceilingObserved: Boolean,
    val metarLayers: MetarRepository.ParsedCloudLayers,
    val goNoGo: GoNoGoResult,
    /** Best-matching landing direction for the current wind, null when none. */
    val landing: LandingDirection?,
    /** Per-hour verdicts. */
    val hours: List<HourVerdict>,
    /** Surface visibility (km), null when unknown. */
    val visibilityKm: Double? = null,
    /** Whether [visibilityKm] is observed. */
    val visibilityObserved: Boolean = false,
    /** Local sunrise/sunset, null when unknown. */
    val sun: SunTimes.Day? = null,
) {
    /**
     * Ground elevation in metres, read through from [dz] on every access rather than stored, so a
     * copy with a different drop zone always reports that zone's elevation. Being declared in the
     * body, it is not a constructor property and adds nothing to equals, hashCode or toString
     * beyond [dz] itself. [windsAloft] passes the same value as the ground elevation of the
     * profile.
     */
    val elevationM: Double
        get() = dz.elevationM

    /**
     * Winds-aloft profile for exiting at [exitAltitudeFt] during the hour at
     * [hourIndex], clamped to the forecast's hourly range.
     */
    fun windsAloft(hourIndex: Int, exitAltitudeFt: Int): WindsAloftProfile =
        UpperWindsCalculator.profile(
            hourly = forecast.hourly,
            hourIndex = hourIndex.coerceIn(0, (forecast.hourly.times.size - 1).coerceAtLeast(0)),
            dzElevationM = dz.elevationM,
            exitAltitudeFtAgl = exitAltitudeFt,
            model = model,
            utcOffsetSeconds = forecast.utcOffsetSeconds,
        )

    /** Index into the [forecast] hourly arrays whose hour contains [nowMillis]. */
    fun currentHourIndex(nowMillis: Long = System.currentTimeMillis()): Int =
        forecast.hourly.indexAt(nowMillis / 1000L)

}
