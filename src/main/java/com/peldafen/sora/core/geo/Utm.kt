package com.peldafen.sora.core.geo

import java.util.Locale

/**
 * A UTM grid position: zone number + latitude band letter + easting/northing in metres.
 */
data class Utm(val zone: Int, val band: Char, val easting: Double, val northing: Double) {
    /**
     * Bands N and later lie in the northern hemisphere; earlier letters are southern.
     */
    val north: Boolean get() = band >= 'N'
    override fun toString(): String = "%d%c %.0f %.0f".format(Locale.US, zone, band, easting, northing)
}
