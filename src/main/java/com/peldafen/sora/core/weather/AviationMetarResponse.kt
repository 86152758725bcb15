package com.peldafen.sora.core.weather

import kotlinx.serialization.Serializable

/**
 * One decoded METAR report as the aviation weather data service returns it (an element of the
 * JSON array from its `metar` endpoint). Only the fields the app reads are kept; the rest of the
 * report is ignored on decoding.
 */
@Serializable
data class AviationMetarResponse(
    /** Station identifier, e.g. "EGLL". */
    val icaoId: String? = null,
    /** The undecoded report text; convective cloud (CB/TCU) is read from it. */
    val rawOb: String? = null,
    /** Prevailing visibility in statute miles, as sent: a number or text such as "10+" or "1/2". */
    val visib: String? = null,
    /** Reported cloud layers, lowest first, bases in feet above the station. */
    val clouds: List<MetarCloud>? = null,
)
