package com.peldafen.sora.core.calc

/** Aviation conventions used in displays and callouts. */
object AviationFormulas {
    private val POINTS = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
    )

    /**
     * 16-point compass name of a bearing: each point covers 22.5° centred on it, so 11° is "N",
     * 12° "NNE" and 350° "N". Any angle is wrapped into [0, 360) first.
     */
    fun degreesToDirection(degrees: Float): String {
        val d = ((degrees % 360f) + 360f) % 360f
        return POINTS[((d + 11.25f) / 22.5f).toInt() % 16]
    }
}
