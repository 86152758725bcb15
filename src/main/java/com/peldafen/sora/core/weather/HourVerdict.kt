/*
 * Pairs a forecast hour with a status; daylight defaults to true.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.calc.GoStatus

data class HourVerdict(val hour: ForecastHour, val status: GoStatus, val daylight: Boolean = true)
