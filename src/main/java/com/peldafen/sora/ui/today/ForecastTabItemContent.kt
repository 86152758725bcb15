/*
 * Draws one hour of the forecast list from its HourVerdict: the time, a weather emoji, wind and
 * conditions text, an optional visibility warning and the hour's status chip. The class holds the
 * whole list and the unit preferences, so a single instance can serve any index the list requests.
 * Wind speeds and temperature go through Units with the stored UnitPrefs. A faint divider closes
 * each row.
 */
package com.peldafen.sora.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.calc.GoNoGoEvaluator
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.weather.HourVerdict
import com.peldafen.sora.core.weather.WeatherCodes
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.StatusChip
import com.peldafen.sora.ui.theme.LocalStatusColors

// Renders one row of the hourly forecast list, followed by a divider. Called from the list's item
// content as `content(this, index)`.
internal class ForecastTabItemContent(private val items: List<HourVerdict>, private val prefs: UnitPrefs) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val v = items[index]
        val h = v.hour
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed widths on the first two columns keep rows aligned. The moon marks hours
            // outside daylight.
            Text(
                Formats.hourAtOffset(h.timeEpochSec, h.utcOffsetSeconds) + (if (v.daylight) "" else " 🌙"),
                modifier = Modifier.width(72.dp),
                fontWeight = FontWeight.Bold,
            )
            Text(
                WeatherCodes.emoji(h.weatherCode),
                modifier = Modifier.width(28.dp),
            )
            // weight(1f) gives this column the width left over after the fixed columns and the
            // chip.
            Column(Modifier.weight(1f)) {
                // Direction is zero-padded to three digits, so 5 becomes 005°. A missing direction
                // shows a dash.
                Text(
                    "${h.windDirectionDeg?.let { "%03d°".format(it) } ?: "—"} " +
                        "${Units.speedFromKnots(h.windSpeedKt, prefs)} G${Units.speedFromKnots(h.windGustKt, prefs)}",
                )
                // A missing rain or low-cloud percentage shows as 0%.
                Text(
                    "Rain ${h.precipitationProbability ?: 0}% · low cloud ${h.cloudCoverLowPct ?: 0}% · " +
                        Units.temperature(h.temperatureC, prefs),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Metres become kilometres, so 2500 gives 2.5. A null visibility stays null for
                // the check below.
                val visKm = h.visibilityM?.let { it / 1000.0 }
                if (GoNoGoEvaluator.lowVisibility(visKm)) {
                    Text(
                        "⚠ Visibility ${"%.1f".format(visKm)} km",
                        color = LocalStatusColors.current.caution,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            StatusChip(v.status)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    }
}
