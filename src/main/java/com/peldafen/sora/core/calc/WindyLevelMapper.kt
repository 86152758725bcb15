package com.peldafen.sora.core.calc

import kotlin.math.abs
import kotlin.math.pow

object WindyLevelMapper {

    // Isobaric levels labelled "<hPa>h", paired with their ISA height in metres MSL.
    val LEVELS: List<Pair<String, Double>> = listOf(
        // hPa,  approximate MSL ISA height (m)
        975 to isaHeightM(975.0),
        950 to isaHeightM(950.0),
        925 to isaHeightM(925.0),
        900 to isaHeightM(900.0),
        850 to isaHeightM(850.0),
        750 to isaHeightM(750.0),
        700 to isaHeightM(700.0),
        550 to isaHeightM(550.0),
        450 to isaHeightM(450.0),
        350 to isaHeightM(350.0),
        300 to isaHeightM(300.0),
        250 to isaHeightM(250.0),
        200 to isaHeightM(200.0),
    ).map { "${it.first}h" to it.second }

    /** ISA approximation: h = 44330.8 * (1 − (P/1013.25)^0.190263). */
    fun isaHeightM(pressureHpa: Double): Double =
        44330.8 * (1.0 - (pressureHpa / 1013.25).pow(0.190263))

    fun levelFor(heightAglM: Double, heightMslM: Double): String {
        // Rows under 150 m above ground are "surface" whatever their sea-level height.
        if (heightAglM < 150.0) return "surface"
        // Picks the level whose ISA height is nearest, first listed on ties; 1400 m MSL gives
        // "850h" (about 1457 m).
        return LEVELS.minByOrNull { abs(it.second - heightMslM) }?.first ?: "surface"
    }
}
