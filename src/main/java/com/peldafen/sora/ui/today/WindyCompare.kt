/*
 * Shows a card that fetches a winds-aloft profile from Windy's Point Forecast service for the
 * chosen model and compares it, altitude by altitude, with an existing Open-Meteo profile. The
 * selected model, the fetched profile, a loading flag and an error message are held in Compose
 * state. Pressing Load runs the request on the IO dispatcher and writes the result back to that
 * state. Rows whose direction or speed differ beyond fixed limits are drawn in the caution colour.
 */
package com.peldafen.sora.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.calc.angularDifference
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.core.weather.WindyPointForecastClient
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.theme.LocalStatusColors

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WindyCompareCard(
    c: DzConditions,
    settings: Settings,
    openMeteo: WindsAloftProfile,
) {
    val scope = rememberCoroutineScope()
    // The model selection defaults to the first entry of MODELS and has no remember keys, so it
    // persists across drop zone or refresh changes.
    var model by remember { mutableStateOf(WindyPointForecastClient.MODELS.first()) }
    // Keyed on the drop zone id and fetch time, so switching drop zone or refreshing conditions
    // resets this to null and hides the table until Load is pressed again.
    var windyProfile by remember(c.dz.id, c.fetchedAt) {
        mutableStateOf<WindsAloftProfile?>(null)
    }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val units = settings.units

    SectionCard("Compare models (Windy Point Forecast)") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Picking a chip also clears any loaded profile, so the table never shows data from a
            // model other than the one selected.
            WindyPointForecastClient.MODELS.forEach { m ->
                FilterChip(
                    selected = model == m,
                    onClick = {
                        model = m
                        windyProfile = null
                    },
                    label = { Text("Windy " + m.uppercase()) },
                )
            }
            // Disabling the button while loading prevents overlapping requests. The model is
            // captured in requested so the result can be checked against the selection when the
            // request finishes.
            OutlinedButton(
                enabled = !loading,
                onClick = {
                    loading = true
                    error = null
                    val requested = model
                    scope.launch {
                        val result = withContext(Dispatchers.IO) {
                            // A new client is created on each press, and the call runs off the
                            // main thread.
                            WindyPointForecastClient().fetchProfile(
                                lat = c.dz.latitude,
                                lon = c.dz.longitude,
                                key = settings.windyApiKey,
                                model = requested,
                                dzElevationM = c.dz.elevationM,
                                exitAltitudeFt = settings.exitAltitudeFt,
                            )
                        }
                        // Loading is cleared whether the request succeeds or fails, re-enabling
                        // the button.
                        loading = false
                        if (result != null) {
                            // If the user switched chips while the request ran, the result is
                            // discarded silently, and neither a profile nor an error is shown.
                            if (model == requested) windyProfile = result
                        } else {
                            error = "Windy request failed — check the API key (Point Forecast key, not a map key)."
                        }
                    }
                },
            ) { Text(if (loading) "Loading…" else "Load") }
        }

        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Returning from the SectionCard lambda here means that, until a profile is loaded, only
        // the chips, the button and any error appear.
        val windy = windyProfile ?: return@SectionCard

        // Header row: altitude, then one column per model
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "ALT",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                WeatherModel.fromId(openMeteo.model).label,
                modifier = Modifier.weight(1.2f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                windy.model,
                modifier = Modifier.weight(1.2f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        HorizontalDivider()
        // The Open-Meteo rows drive the table, highest altitude first. Windy rows are matched only
        // by exact AGL altitude, so an altitude Windy lacks shows a dash and is never flagged.
        for (row in openMeteo.rows.sortedByDescending { it.altitudeFtAgl }) {
            val match = windy.rows.find { it.altitudeFtAgl == row.altitudeFtAgl }
            val delta = if (match != null) {
                // Both tests are strictly greater-than. For example, 15 kt against 26 kt differs
                // by 11 and flags the row even if directions agree, while 15 kt against 25 kt does
                // not.
                angularDifference(row.directionDeg.toDouble(), match.directionDeg.toDouble()) > 45 ||
                    abs(row.speedKt - match.speedKt) > 10
            } else false
            val color = if (delta) LocalStatusColors.current.caution else MaterialTheme.colorScheme.onSurface
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // An altitude of 0 ft AGL is labelled as the surface instead of being passed to
                // the unit conversion.
                Text(
                    if (row.altitudeFtAgl == 0) "Surface"
                    else Units.altitudeFromFeet(row.altitudeFtAgl, units),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // The %03d format zero-pads the direction to three digits, so 5 is shown as 005°.
                Text(
                    "%03d° %s".format(
                        row.directionDeg,
                        Units.speedFromKnots(row.speedKt.toDouble(), units),
                    ),
                    modifier = Modifier.weight(1.2f),
                    color = color,
                )
                Text(
                    if (match != null) {
                        "%03d° %s".format(
                            match.directionDeg,
                            Units.speedFromKnots(match.speedKt.toDouble(), units),
                        )
                    } else {
                        "—"
                    },
                    modifier = Modifier.weight(1.2f),
                    color = color,
                )
            }
        }
        Text(
            "Rows in amber: models disagree by more than 45° or 10 kt — expect uncertainty.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
