package com.peldafen.sora.core.sensors

/**
 * Health of the satellite signal, from one GNSS status report: how many satellites are in view
 * and used, per constellation, and how strong they are.
 */
data class GnssHealthData(
    val satellitesInView: Int,
    val satellitesUsedInFix: Int,
    val gpsCount: Int,
    val galileoCount: Int,
    val glonassCount: Int,
    val beidouCount: Int,
    /** Mean carrier-to-noise density (dB-Hz) of the satellites used, or of those in view when none is used; 0 with none. */
    val averageSnrDbHz: Double,
    val quality: Quality,
    val satellites: List<SatelliteInfo>,
) {
    /** A position fix needs at least one satellite in use. */
    val hasFix: Boolean get() = satellitesUsedInFix > 0

    /** One satellite in view. [constellation] is a display name such as "GPS" or "Galileo". */
    data class SatelliteInfo(
        val svid: Int,
        val constellation: String,
        val cn0DbHz: Float,
        val azimuthDeg: Float,
        val elevationDeg: Float,
        val usedInFix: Boolean,
    )

    /** Coarse rating of the fix geometry and signal. */
    enum class Quality { NO_SIGNAL, NO_FIX, POOR, FAIR, GOOD }

    companion object {
        val EMPTY = GnssHealthData(0, 0, 0, 0, 0, 0, 0.0, Quality.NO_SIGNAL, emptyList())

        /**
         * Builds the health from a satellite list. POOR is under 5 satellites used or under
         * 25 dB-Hz, FAIR under 8 or under 30 dB-Hz; a fix needs 4 satellites for 3-D, and
         * open-sky signals run 35–45 dB-Hz.
         */
        fun of(satellites: List<SatelliteInfo>): GnssHealthData {
            val used = satellites.filter { it.usedInFix }
            val basis = used.ifEmpty { satellites }
            val avg = if (basis.isEmpty()) 0.0 else basis.sumOf { it.cn0DbHz.toDouble() } / basis.size
            val quality = when {
                satellites.isEmpty() -> Quality.NO_SIGNAL
                used.isEmpty() -> Quality.NO_FIX
                used.size < 5 || avg < 25.0 -> Quality.POOR
                used.size < 8 || avg < 30.0 -> Quality.FAIR
                else -> Quality.GOOD
            }
            return GnssHealthData(
                satellitesInView = satellites.size,
                satellitesUsedInFix = used.size,
                gpsCount = satellites.count { it.constellation == "GPS" },
                galileoCount = satellites.count { it.constellation == "Galileo" },
                glonassCount = satellites.count { it.constellation == "GLONASS" },
                beidouCount = satellites.count { it.constellation == "BeiDou" },
                averageSnrDbHz = avg,
                quality = quality,
                satellites = satellites,
            )
        }
    }
}
