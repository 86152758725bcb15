/*
 * Defines the settings screen's top-level sections as enum constants, each carrying an id, a
 * title, an icon, a group name and search keywords. summary builds a one-line status for a section
 * from a Settings value passed in by the caller, so it reads no other state. matches filters
 * sections against a search query. The companion resolves a stored id back to its section and
 * supplies the theme labels that the GENERAL summary uses.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.FlightLand
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Paragliding
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

import com.peldafen.sora.core.calc.AltitudeSourceMode
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.ui.map.MapAction
import com.peldafen.sora.ui.theme.ThemeMode

import java.util.Locale

/**
 * Top-level categories of the Settings screen. Each section has a stable [id], a display [title]
 * and [icon], the [group] it is listed under, and search [keywords].
 */
internal enum class SettingsSection(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val group: String,
    val keywords: String,
) {
    /**
     * Sections that share the same group string, such as the four "Jumping" constants, form one
     * group. Keywords are lowercase, space-separated terms matched by substring, so typing
     * "deploy" also hits "deployment".
     */
    JUMP("jump", "Jump", Icons.Filled.Paragliding, group = "Jumping", keywords =
        "exit altitude break-off breakoff deploy deployment jump type belly freefly wingsuit " +
            "tracking licence license limits wind gust ceiling visibility emergency contact phone help",
    ),
    CANOPY("canopy", "Canopy & pattern", Icons.Filled.FlightLand, group = "Jumping", keywords =
        "canopy size square feet sq ft exit weight wing loading airspeed descent glide learned " +
            "pattern downwind base final eyes-out",
    ),
    AUDIO("audio", "Audio coach", Icons.Filled.RecordVoiceOver, group = "Jumping", keywords =
        "voice speech callouts bluetooth helmet freefall pull",
    ),
    SPOT("spot", "Spot planner", Icons.Filled.GpsFixed, group = "Jumping", keywords =
        "jump run airspeed separation groups open upwind exit point spot",
    ),
    MAPS("maps", "Maps", Icons.Filled.Map, group = "Maps & tracks", keywords =
        "toolbar buttons quick actions contour interval terrain map slope compass heading cone " +
            "true magnetic north mils",
    ),
    RECORDING("recording", "Track recording & navigation", Icons.Filled.Route, group = "Maps & tracks", keywords =
        "record track interval distance gps alerts arrival off route proximity navigation route " +
            "planner plan brouter offline routing hiking time pace din tobler naismith 3d",
    ),
    GENERAL("general", "General", Icons.Filled.Tune, group = "App", keywords =
        "units feet metres meters knots km/h mph temperature celsius fahrenheit distance nautical miles " +
            "theme dark night sky coordinates utm mgrs dms grid",
    ),
    WEATHER("weather", "Weather & reminders", Icons.Filled.WbSunny, group = "App", keywords =
        "forecast model gfs ecmwf icon windy api key gear reminders repack currency",
    ),
    DATA("data", "Data & backup", Icons.Filled.Backup, group = "App", keywords =
        "export import csv backup restore delete all data",
    );

    /** One-line status of this section, built from the given settings. */
    fun summary(s: Settings): String = when (this) {
        // Only the text before the first space of the licence label is kept, so a label "B
        // (basic)" gives "B licence". A label with no space is kept whole.
        JUMP -> "Exit ${Units.altitudeFromFeet(s.exitAltitudeFt, s.units)} · " +
            "${s.defaultJumpType.label} · ${s.licence.label.substringBefore(" ")} licence"
        // listOfNotNull drops the wing-loading part when it is null. Locale.US keeps a dot as the
        // decimal mark on any device, so 1.234 becomes "WL 1.23".
        CANOPY -> listOfNotNull(
            "${s.canopySqft} sq ft",
            s.wingLoading?.let { "WL %.2f".format(Locale.US, it) },
            "glide %.1f".format(Locale.US, s.canopy.glideRatio),
        ).joinToString(" · ")
        AUDIO -> "Canopy callouts ${s.audioCoach.onOff()} · freefall ${s.freefallCallouts.onOff()}"
        SPOT -> "Jump run ${s.jumpRunAirspeedKt} kt · ${s.groupSeparationM} m between groups"
        // Counts the entries that MapAction.parse reads from the stored quickActions string.
        MAPS -> "${MapAction.parse(s.quickActions).size} toolbar buttons · contours every ${s.contourIntervalM} m"
        RECORDING -> "A point every ${s.recordIntervalS} s · steps ${s.countSteps.onOff()} " +
            "· altitude ${AltitudeSourceMode.of(s.altitudeSource).label.lowercase()}"
        GENERAL -> "${s.units.altitude.label} · ${s.units.speed.label} · " +
            "${CoordFormat.of(s.coordFormat).label} · ${themeLabel(s.themeMode)}"
        // The currency part is added only for a positive day count. For example, 0 days leaves the
        // text as "model · gear reminders on".
        WEATHER -> "${s.weatherModel.label} · gear reminders ${s.gearReminders.onOff()}" +
            if (s.currencyDays > 0) " · currency ${s.currencyDays} d" else ""
        DATA -> "Export, import, backup, restore, delete"
    }

    /** True when the trimmed query is blank or is found in the title or the keywords. */
    fun matches(query: String): Boolean {
        // The title is lowercased here, but the keywords are not. Keyword hits therefore rely on
        // the keyword literals staying lowercase. A blank or all-space query matches every
        // section.
        val q = query.trim().lowercase(Locale.getDefault())
        return q.isEmpty() ||
            title.lowercase(Locale.getDefault()).contains(q) ||
            keywords.contains(q)
    }

    companion object {
        /**
         * Looks a section up by its id, not its enum name. Returns null for a null id or an
         * unknown one.
         */
        fun of(id: String?): SettingsSection? = entries.find { it.id == id }

        private fun Boolean.onOff() = if (this) "on" else "off"

        /**
         * This when is used as an expression, so it must cover every ThemeMode. Adding a mode
         * without a label here fails to compile.
         */
        fun themeLabel(m: ThemeMode): String = when (m) {
            ThemeMode.SYSTEM -> "System"
            ThemeMode.SKY -> "Sky (sunlight)"
            ThemeMode.DARK -> "Dark"
            ThemeMode.NIGHT -> "Night red"
        }
    }
}
