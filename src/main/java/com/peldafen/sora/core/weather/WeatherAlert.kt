package com.peldafen.sora.core.weather

/** Proactive weather events worth notifying about. */
sealed class WeatherAlert {
    /** Status crossed a boundary (NO GO ↔ GO) — with the top blocking reason. */
    data class StatusChanged(val dzName: String, val nowGo: Boolean, val reason: String) : WeatherAlert()

    /** Evening heads-up: a flyable block is forecast tomorrow. */
    data class TomorrowWindow(
        val dzName: String,
        val startSec: Long,
        val endSec: Long,
        val utcOffsetSeconds: Int,
        val detail: String,
    ) : WeatherAlert()
}
