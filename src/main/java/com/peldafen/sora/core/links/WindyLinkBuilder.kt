package com.peldafen.sora.core.links

import java.util.Locale

/**
 * Builds Windy.com links.
 *
 * Pure functions: no Android dependency.
 */
object WindyLinkBuilder {

    const val DEFAULT_ZOOM = 9

    /** Open Windy at the spot, showing wind at the given `level` (default surface). */
    fun wind(lat: Double, lon: Double, level: String = "surface", zoom: Int = DEFAULT_ZOOM): String =
        "https://www.windy.com/?wind,$level,${fmt(lat)},${fmt(lon)},$zoom,d:picker"

    /**
     * Radar and clouds open at zoom 8 and satellite at 7, rather than DEFAULT_ZOOM.
     */
    fun radar(lat: Double, lon: Double): String = overlay("radar", lat, lon, zoom = 8)

    fun satellite(lat: Double, lon: Double): String = overlay("satellite", lat, lon, zoom = 7)

    fun clouds(lat: Double, lon: Double): String = overlay("clouds", lat, lon, zoom = 8)

    /** Open Windy's forecast view for the spot. */
    fun forecast(lat: Double, lon: Double): String =
        "https://www.windy.com/${fmt(lat)}/${fmt(lon)}"

    /**
     * The overlay name is inserted into the URL as given, without encoding.
     */
    fun overlay(overlay: String, lat: Double, lon: Double, zoom: Int = DEFAULT_ZOOM): String =
        "https://www.windy.com/?$overlay,${fmt(lat)},${fmt(lon)},$zoom,d:picker"

    /**
     * Locale.US keeps '.' as the decimal mark, so the commas in Windy URLs stay field separators.
     * Three decimals round 12.34567 to "12.346".
     */
    private fun fmt(value: Double): String = "%.3f".format(Locale.US, value)
}
