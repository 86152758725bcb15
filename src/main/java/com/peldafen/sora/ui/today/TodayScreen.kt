/*
 * Builds the Today tab as one lazy list fed by a view model that is made from the app container
 * and exposes the drop zones, the active zone, its conditions, a refreshing flag and an error
 * message as flows. The list ends early in two places: with no drop zones it offers only adding
 * one on the map, and with no conditions it shows only a loading or empty note. Once conditions
 * exist, a verdict hero and a Now card come first, then either hourly verdicts or the winds-aloft
 * profile, chosen by a saveable tab index, then a card of weather links. Private helpers format
 * the landing advice, local clock times and the age of the data.
 */
package com.peldafen.sora.ui.today

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.CrosswindSide
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.calc.WindsAloftRow
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.links.ExternalLinks
import com.peldafen.sora.core.links.WindyLinkBuilder
import com.peldafen.sora.core.weather.DzConditions
import com.peldafen.sora.core.weather.HourVerdict
import com.peldafen.sora.core.weather.WeatherCodes
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.components.StatusChip
import com.peldafen.sora.ui.theme.LocalStatusColors

/**
 * The Today tab: GO / CAUTION / NO-GO for the active drop zone with the current wind, ceiling,
 * visibility, landing direction and daylight, then the hourly verdicts or the winds aloft (with
 * the Windy comparison), and links to outside weather pages and the map's weather layers.
 *
 * @param openMapLayer opens the map tab with one of its DZ layers on ("radar", "ir").
 * @param openMapEdit opens the map in edit mode, where a drop zone is added.
 */
@Composable
fun TodayScreen(
    settings: Settings,
    openSettings: () -> Unit,
    openDropzones: () -> Unit,
    openMapLayer: (String) -> Unit,
    openMapEdit: () -> Unit,
) {
    // The context is needed twice: here to reach the app container, and later in the list to open
    // outside links.
    val context = LocalContext.current
    val container = context.appContainer
    // viewModel() runs this factory only when no TodayViewModel is stored yet for the current
    // owner, so later recompositions reuse the same model and the container is read only when it
    // is first made.
    val model: TodayViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TodayViewModel(container) as T
    })
    // Each flow is collected as Compose state, so any new value re-runs this function and rebuilds
    // the list items.
    val dropZones by model.dropZones.collectAsState()
    val active by model.activeDz.collectAsState()
    val conditions by model.conditions.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    val error by model.error.collectAsState()
    // The three callbacks are remembered per model, so the same instances are passed down on every
    // recomposition until the model changes.
    val refresh = remember(model) { TodayScreenRefreshFirst(model) }
    val retry = remember(model) { TodayScreenRefreshSecond(model) }
    val setModel = remember(model) { TodayScreenSetModel(model) }
    // 0 = hourly forecast, 1 = winds aloft.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val units = settings.units

    // The list body is a builder lambda, so the return@LazyColumn below only stops adding items;
    // the items added before it are still shown.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    active?.name ?: "Today",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Refresh is off while a refresh is running and also when no drop zone is active.
                TextButton(onClick = refresh, enabled = !refreshing && active != null) {
                    Text(if (refreshing) "Refreshing…" else "Refresh")
                }
                TextButton(onClick = openSettings) { Text("Settings") }
            }
        }

        // With no drop zones, the title row and this prompt are the only items; the zone chips,
        // the model chips, the error row and the forecast are all skipped.
        if (dropZones.isEmpty()) {
            item {
                SectionCard("No drop zone yet") {
                    Text("Add your drop zone on the map to see its conditions.")
                    OutlinedButton(onClick = openMapEdit) { Text("Add drop zone on map") }
                }
            }
            return@LazyColumn
        }

        item {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chip is selected when its id matches the active zone's id; with no active
                // zone, no chip is selected.
                dropZones.forEach { dz ->
                    FilterChip(
                        selected = dz.id == active?.id,
                        onClick = { model.selectDz(dz.id) },
                        label = { Text(dz.name) },
                    )
                }
                TextButton(onClick = openDropzones) { Text("Manage") }
            }
        }

        item {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip for each WeatherModel entry; the selected chip follows the model saved
                // in settings, so it changes only once the new settings arrive.
                WeatherModel.entries.forEach { m ->
                    FilterChip(
                        selected = settings.weatherModel == m,
                        onClick = { setModel(m) },
                        label = { Text(m.label) },
                    )
                }
            }
        }

        // The error row sits above the forecast and shows whenever the model holds a message; Try
        // again is off while a refresh runs.
        error?.let { message ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = retry, enabled = !refreshing) { Text("Try again") }
                }
            }
        }

        // Copied to a local val so that the null check below smart-casts; a property read through
        // a delegate cannot be smart-cast.
        val c = conditions
        // With no conditions the note depends on refreshing: while a load runs it says so,
        // otherwise it points to Refresh.
        if (c == null) {
            item {
                Text(if (refreshing) "Loading the forecast…" else "No forecast yet — tap Refresh.")
            }
            return@LazyColumn
        }

        item { StatusHero(c) }
        item { NowCard(c, settings) }

        item {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Hourly") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Winds aloft") })
            }
        }

        if (tab == 0) {
            // At most 24 verdicts, starting at the current hour: with 48 hours and a current index
            // of 5, hours 5 to 28 are shown; near the end of the forecast fewer rows remain.
            val hours = c.hours.drop(c.currentHourIndex()).take(24)
            val content = ForecastTabItemContent(hours, units)
            // The key lambda reads each verdict's hour in epoch seconds, so a row keeps its
            // identity when the window moves on by an hour.
            items(
                count = hours.size,
                key = ForecastTabItemKey({ v: HourVerdict -> v.hour.timeEpochSec }, hours),
                contentType = ForecastTabItemContentType(ForecastTabItemsDefaultKey, hours),
            ) { index -> content(this, index) }
        } else {
            // One profile, for the current hour at the exit altitude from settings, feeds both the
            // winds-aloft card and the Windy comparison below.
            val profile = c.windsAloft(c.currentHourIndex(), settings.exitAltitudeFt)
            item {
                SectionCard("Winds aloft · ${WeatherModel.fromId(profile.model).label}") {
                    // The empty note and the loop are not exclusive; with no rows the note prints
                    // and the loop draws nothing.
                    if (profile.rows.isEmpty()) Text("No upper-wind data for this hour.")
                    profile.rows.sortedWith(WindsAloftByAltitudeDescending<WindsAloftRow>()).forEach { row ->
                        WindsAloftLine(row, settings)
                    }
                }
            }
            item {
                // A blank key, including one of only spaces, shows a prompt to open Settings
                // instead of the comparison.
                if (settings.windyApiKey.isBlank()) {
                    SectionCard("Compare models (Windy Point Forecast)") {
                        Text("Add your Windy Point Forecast API key in Settings to compare with Windy.")
                        OutlinedButton(onClick = openSettings) { Text("Open settings") }
                    }
                } else {
                    WindyCompareCard(c, settings, profile)
                }
            }
        }

        item {
            SectionCard("Weather pages") {
                // The drop zone's coordinates are read once and shared by every link button in
                // this card.
                val lat = c.dz.latitude
                val lon = c.dz.longitude
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "radar" and "ir" are the layer names that openMapLayer takes, as its doc
                    // lists them.
                    OutlinedButton(onClick = { openMapLayer("radar") }) { Text("Radar on map") }
                    OutlinedButton(onClick = { openMapLayer("ir") }) { Text("Satellite on map") }
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each of these buttons opens a page built from the drop zone's latitude and
                    // longitude through Links.open.
                    OutlinedButton(onClick = { Links.open(context, WindyLinkBuilder.wind(lat, lon)) }) { Text("Windy wind") }
                    OutlinedButton(onClick = { Links.open(context, WindyLinkBuilder.radar(lat, lon)) }) { Text("Windy radar") }
                    OutlinedButton(onClick = { Links.open(context, WindyLinkBuilder.satellite(lat, lon)) }) { Text("Windy satellite") }
                    OutlinedButton(onClick = { Links.open(context, WindyLinkBuilder.clouds(lat, lon)) }) { Text("Windy clouds") }
                    OutlinedButton(onClick = { Links.open(context, ExternalLinks.mapsPoint(lat, lon)) }) { Text("OpenStreetMap") }
                }
                // India's meteorological department publishes its own radar and satellite pages.
                if (ExternalLinks.isIndia(lat, lon)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { Links.open(context, ExternalLinks.IMD_RADAR) }) { Text("IMD radar") }
                        OutlinedButton(onClick = { Links.open(context, ExternalLinks.IMD_SATELLITE) }) { Text("IMD satellite") }
                    }
                }
            }
        }
    }
}

/** The verdict in large type with the reasons behind it. */
@Composable
private fun StatusHero(c: DzConditions) {
    // The status colours come from the theme's composition local, so the verdict follows the day,
    // dark or night palette.
    val colors = LocalStatusColors.current
    // UNKNOWN has no status colour of its own, so it falls back to the scheme's muted
    // onSurfaceVariant colour.
    val (label, color) = when (c.goNoGo.status) {
        GoStatus.GO -> "GO" to colors.go
        GoStatus.CAUTION -> "CAUTION" to colors.caution
        GoStatus.NO_GO -> "NO-GO" to colors.noGo
        GoStatus.UNKNOWN -> "NO DATA" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = color, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            // With no current reading, null goes to both lookups and the emoji is picked as for
            // daytime.
            Text("  ${WeatherCodes.emoji(c.current?.weatherCode, c.current?.isDay ?: true)} ${WeatherCodes.description(c.current?.weatherCode)}")
        }
        // Each reason behind the verdict gets its own bullet line under the label.
        c.goNoGo.reasons.forEach { Text("• $it") }
    }
}

/** Current wind, cloud, visibility, landing direction, daylight and the METAR it rests on. */
@Composable
private fun NowCard(c: DzConditions, settings: Settings) {
    val units = settings.units
    val now = c.current
    SectionCard("Now") {
        // The chip pairs the verdict with the data's age and the weather model that produced it.
        StatusChip(c.goNoGo.status, "Updated ${ageText(c.fetchedAt)} · ${WeatherModel.fromId(c.model).label}")
        Text(
            "Wind ${Units.bearing(now?.windDirectionDeg?.toDouble())} ${Units.speedFromKnots(now?.windSpeedKt, units)}" +
                " · gusts ${Units.speedFromKnots(now?.windGustKt, units)}",
        )
        // The ceiling reads "none" when unknown, otherwise it is marked as from the METAR or
        // estimated; the estimated cloud base is shown in every case.
        Text(
            "Ceiling " + (c.ceilingFtAgl?.let {
                Units.altitudeFromFeet(it, units) + if (c.ceilingObserved) " (METAR)" else " (estimated)"
            } ?: "none") + " · cloud base ≈ ${Units.altitudeFromFeet(c.estimatedBaseFtAgl, units)}",
        )
        // A missing cloud layer percentage prints as 0%.
        Text("Cloud low ${c.cloudLowPct ?: 0}% · mid ${c.cloudMidPct ?: 0}% · high ${c.cloudHighPct ?: 0}%")
        // Visibility is always in kilometres to one decimal, whatever the unit settings; a dash
        // stands in when it is unknown.
        Text(
            "Visibility " + (c.visibilityKm?.let { "%.1f km".format(it) + if (c.visibilityObserved) " (METAR)" else "" } ?: "—") +
                " · ${Units.temperature(now?.temperatureC, units)}",
        )
        Text(landingText(c, settings))
        // The sunrise and sunset line appears only when sun data exists; each time uses the
        // forecast's UTC offset.
        c.sun?.let { sun ->
            Text("Sunrise ${clock(sun.sunrise, c.forecast.utcOffsetSeconds)} · sunset ${clock(sun.sunset, c.forecast.utcOffsetSeconds)}")
        }
        // The METAR lines show only when a raw observation exists; the station distance is rounded
        // to whole kilometres, so 12.6 shows as "(13 km)".
        c.metar?.rawOb?.let { raw ->
            val where = c.metarDistanceKm?.let { " (%.0f km)".format(it) }.orEmpty()
            Text("METAR ${c.metarIcao.orEmpty()}$where", fontWeight = FontWeight.SemiBold)
            Text(raw, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One winds-aloft row: altitude, wind, temperature, and the exit and shear marks. */
@Composable
private fun WindsAloftLine(row: WindsAloftRow, settings: Settings) {
    val units = settings.units
    val colors = LocalStatusColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Altitude 0 is labelled Surface; the exit row's altitude is in bold and also gets a star
        // mark at the end.
        Text(
            if (row.altitudeFtAgl == 0) "Surface" else Units.altitudeFromFeet(row.altitudeFtAgl, units),
            modifier = Modifier.width(96.dp),
            fontWeight = if (row.isExitRow) FontWeight.Bold else FontWeight.Normal,
        )
        // The direction is zero-padded to three digits, so 90 shows as "090°".
        Text(
            "%03d° %s".format(row.directionDeg, Units.speedFromKnots(row.speedKt.toDouble(), units)),
            modifier = Modifier.weight(1f),
        )
        Text(Units.temperature(row.temperatureC, units))
        if (row.isExitRow) Text(" ★ exit")
    }
    // A shear row adds a warning line under it in the caution colour.
    if (row.shear) {
        Text("⚠ ${row.shearReason}", color = colors.caution, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Gives a dash with no landing data, a calm note with the suggested heading, or the heading with
 * the headwind, a tailwind only when it is above zero, and the crosswind with its side when there
 * is one.
 */
private fun landingText(c: DzConditions, settings: Settings): String {
    val landing = c.landing ?: return "Landing direction —"
    if (landing.calm) return "Calm — land on ${Units.bearing(landing.headingDeg.toDouble())} or any direction"
    val side = when (landing.crosswindSide) {
        CrosswindSide.LEFT -> " from the left"
        CrosswindSide.RIGHT -> " from the right"
        CrosswindSide.NONE -> ""
    }
    return "Land ${Units.bearing(landing.headingDeg.toDouble())} · headwind ${Units.speedFromKnots(landing.headwindKt, settings.units)}" +
        (if (landing.tailwindKt > 0) " · tailwind ${Units.speedFromKnots(landing.tailwindKt, settings.units)}" else "") +
        " · crosswind ${Units.speedFromKnots(landing.crosswindKt, settings.units)}$side"
}

/** Local "HH:mm" of an instant at the drop zone, or a dash when the sun doesn't rise or set. */
private fun clock(epochMillis: Long?, utcOffsetSeconds: Int): String {
    // A null instant, as when the sun does not rise or set, gives a dash.
    epochMillis ?: return "—"
    // Local minute of the day: whole minutes since the epoch plus the offset in minutes, wrapped
    // into 0..1439 by floorMod. For 23:30 UTC and an offset of 19800 s: 1410 + 330 = 1740, and
    // 1740 mod 1440 = 300, which prints as 05:00.
    val minutes = Math.floorMod(epochMillis / 60_000 + utcOffsetSeconds / 60, 24 * 60L)
    return "%02d:%02d".format(minutes / 60, minutes % 60)
}

private fun ageText(fetchedAt: Long): String {
    // Whole minutes, truncated, so 119 seconds reads "1 min ago"; anything under one minute,
    // including a fetch time ahead of the device clock, reads "just now".
    val minutes = (System.currentTimeMillis() - fetchedAt) / 60_000
    return if (minutes < 1) "just now" else "$minutes min ago"
}
