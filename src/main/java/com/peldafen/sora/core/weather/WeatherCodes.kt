/*
 * Turns a nullable integer code into a text label, category checks and a display glyph. The emoji
 * function reuses the checks, so its branch order decides the result for codes that match more
 * than one branch.
 */
package com.peldafen.sora.core.weather

/**
 * WMO weather-code interpretation: descriptions, precipitation, thunderstorm and fog
 * checks, and glyphs.
 */
object WeatherCodes {

    fun description(code: Int?): String = when (code) {
        0 -> "Clear"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55 -> "Drizzle"
        56, 57 -> "Freezing drizzle"
        61, 63, 65 -> "Rain"
        66, 67 -> "Freezing rain"
        71, 73, 75, 77 -> "Snow"
        80, 81, 82 -> "Showers"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"
        96, 99 -> "Thunderstorm with hail"
        null -> "—"
        else -> "Unknown"
    }

    /**
     * A null code is not in the set, so this returns false for null.
     */
    fun isThunderstorm(code: Int?): Boolean = code in setOf(95, 96, 99)

    fun isPrecipitation(code: Int?): Boolean =
        code != null && (code in 51..67 || code in 71..77 || code in 80..86)

    fun isFog(code: Int?): Boolean = code == 45 || code == 48

    /** Fixed emoji map. Day/night differentiated for clear code 0. */
    fun emoji(code: Int?, isDay: Boolean = true): String = when {
        code == null -> "·"
        code == 0 -> if (isDay) "☀" else "☾"
        code in 1..2 -> "⛅"
        code == 3 -> "☁"
        isFog(code) -> "🌫"
        isThunderstorm(code) -> "⛈"
        // This must come before the isPrecipitation branch. Snow codes such as 73 also fall in
        // 71..77 there and would otherwise get the rain glyph.
        code in 71..77 || code in 85..86 -> "❄"
        isPrecipitation(code) -> "🌧"
        else -> "·"
    }
}
