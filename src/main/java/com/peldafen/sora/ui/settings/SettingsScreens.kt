/*
 * Jetpack Compose screens for the app's settings: a searchable home that lists every
 * SettingsSection with the profile, account, drop-zone and about entries, one screen per section
 * with its controls, the drop-zone list with its edit dialog, and the about page with its
 * error-log card. Each screen reads a Settings value and writes changes back through
 * SettingsViewModel. That value is passed in, except in DropZonesScreen, which collects it from
 * the app container. Most controls call vm.update with a copy of the Settings it hands in,
 * changing one field. Number fields pass every keystroke to a callback that stores the text only
 * when it parses. File and delete actions run in a coroutine scope tied to the composition and
 * report their outcome in a message state.
 */
package com.peldafen.sora.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.R
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.AltitudeSourceMode
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.calc.DistanceUnit
import com.peldafen.sora.core.calc.JumpType
import com.peldafen.sora.core.calc.LicenceLevel
import com.peldafen.sora.core.calc.SpeedUnit
import com.peldafen.sora.core.calc.TempUnit
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingRule
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.plan.BRouterAppClient
import com.peldafen.sora.core.weather.WeatherModel
import com.peldafen.sora.ui.components.ClickableRow
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.map.MapAction
import com.peldafen.sora.ui.theme.ThemeMode
import com.peldafen.sora.util.CrashGuard
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The About screen's Safety card shows this text.
 */
const val DISCLAIMER_TEXT = "Sora gives supplemental information only. It is NOT an altimeter, audible, AAD or a substitute for training, your instructors or your drop zone's rules. Phone sensors can be wrong or fail. Weather and upper winds are model forecasts, not observations or official briefings. Follow your DZ's rules about phones in freefall. You are responsible for your own safety."

/**
 * Lists the stored drop zones with a radio button for the active one, and opens an edit dialog for
 * the one chosen; adding is handed to the map through onEditOnMap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropZonesScreen(onBack: () -> Unit, onEditOnMap: () -> Unit) {
    val app = LocalContext.current.appContainer
    // viewModel() calls the factory only when no SettingsViewModel exists yet for this owner, so
    // later recompositions reuse the same instance and ignore the new factory object.
    val vm: SettingsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SettingsViewModel(app) as T
    })
    val dzs by vm.dropZones.collectAsState()
    // With initial = null, no radio button is selected until the settings flow first emits.
    val settings by app.settings.settings.collectAsState(initial = null)
    // The drop zone the dialog is open for; null means no dialog is shown.
    var editing by remember { mutableStateOf<DropZoneEntity?>(null) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Drop zones") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
        })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Button(onClick = onEditOnMap, Modifier.fillMaxWidth()) { Text("Add drop zone on map") }
            // One card per drop zone, in the order the view model's dropZones list gives them.
            for (dz in dzs) {
                SectionCard(dz.name) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checked state follows settings.activeDzId, not local state, so the
                        // tick moves only after setActiveDz has stored the change and the settings
                        // flow emits it.
                        RadioButton(
                            selected = settings?.activeDzId == dz.id,
                            onClick = { vm.setActiveDz(dz.id) },
                        )
                        Column(Modifier.weight(1f)) {
                            // For example, latitude 51.12345, longitude -0.5 and elevation 120.4
                            // read "51.1235, -0.5000 · 120 m".
                            Text("%.4f, %.4f · %.0f m".format(dz.latitude, dz.longitude, dz.elevationM),
                                style = MaterialTheme.typography.bodySmall)
                            // landingHeadings is shown exactly as the text typed in the dialog; it
                            // is not parsed here.
                            Text(
                                if (dz.rule == LandingRule.FIXED_HEADINGS)
                                    "Landing headings ${dz.landingHeadings}" else "Lands into wind",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Setting editing opens the dialog drawn below the column.
                        TextButton(onClick = { editing = dz }) { Text("Edit") }
                        // Deletion goes straight to the view model; no confirmation step is shown.
                        IconButton(onClick = { vm.deleteDz(dz) }) {
                            Icon(Icons.Filled.Delete, "Delete ${dz.name}")
                        }
                    }
                }
            }
        }
    }
    // Edit dialog for the selected drop zone.
    editing?.let { dz ->
        var name by remember { mutableStateOf(dz.name) }
        // Each field is a local copy seeded from dz, and nothing is stored until Save. The let
        // block leaves composition whenever editing is null, so closing drops these copies and the
        // next open seeds them again from the chosen drop zone.
        var rule by remember { mutableStateOf(dz.rule) }
        var headings by remember { mutableStateOf(dz.landingHeadings) }
        var phone by remember { mutableStateOf(dz.phone) }
        var aircraft by remember { mutableStateOf(dz.defaultAircraft) }
        // A missing METAR station shows as an empty field; Save turns a blank field back into
        // null.
        var metar by remember { mutableStateOf(dz.metarIcao ?: "") }
        // The pattern side is edited as a Boolean and written back as "LEFT" or "RIGHT".
        var left by remember { mutableStateOf(dz.leftHandPattern) }
        // Save writes a copy of dz with the edited fields (id, coordinates and elevation are kept)
        // and closes the dialog; dismissing or Cancel closes it without storing anything.
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                Button(onClick = {
                    vm.saveDz(dz.copy(
                        name = name, landingRule = rule.name, landingHeadings = headings,
                        phone = phone, defaultAircraft = aircraft,
                        metarIcao = metar.ifBlank { null },
                        patternSide = if (left) "LEFT" else "RIGHT",
                    ))
                    editing = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
            title = { Text("Edit drop zone") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The two chips act as a single choice between the two LandingRule values.
                        FilterChip(selected = rule == LandingRule.INTO_WIND,
                            onClick = { rule = LandingRule.INTO_WIND },
                            label = { Text("Into wind") })
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = rule == LandingRule.FIXED_HEADINGS,
                            onClick = { rule = LandingRule.FIXED_HEADINGS },
                            label = { Text("Landing headings") })
                    }
                    // The headings field appears only for fixed headings, but Save writes headings
                    // under either rule, so text typed earlier survives a switch to into-wind.
                    if (rule == LandingRule.FIXED_HEADINGS) {
                        OutlinedTextField(headings, { headings = it }, label = { Text("Landing headings (°, comma or / separated)") })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The two chips set the same flag, so exactly one of them is selected.
                        FilterChip(selected = left, onClick = { left = true }, label = { Text("Left hand") })
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = !left, onClick = { left = false }, label = { Text("Right hand") })
                    }
                    // KeyboardType.Phone only picks the keyboard; the text itself is stored as
                    // typed.
                    OutlinedTextField(phone, { phone = it }, label = { Text("Drop zone phone number") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(aircraft, { aircraft = it }, label = { Text("Default aircraft") })
                    // Input is upper-cased and cut to four characters, so typing "egtfx" leaves
                    // "EGTF".
                    OutlinedTextField(metar, { metar = it.uppercase().take(4) },
                        label = { Text("METAR station, e.g. EGTF") })
                }
            },
        )
    }
}

/**
 * A scrolling page with the logo header, the safety disclaimer, the error-log card, and the
 * privacy and attribution texts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("About & safety") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") } })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.sora_logo),
                    contentDescription = "Sora logo",
                    modifier = Modifier.size(84.dp),
                )
                Column(Modifier.padding(start = 16.dp)) {
                    Text("Sora", style = MaterialTheme.typography.headlineSmall)
                    Text("Version 0.8.1 · by Example Apps",
                        style = MaterialTheme.typography.bodySmall)
                    Text("exampleapps.example/sora",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            SectionCard("Safety") {
                Text(DISCLAIMER_TEXT, style = MaterialTheme.typography.bodyMedium)
            }
            // The only card on this page that reads or changes anything.
            ErrorLogCard()
            SectionCard("Privacy") {
                Text(
                    "Sora sends no analytics or tracking. The only network use is the METAR (AviationWeather.gov) and wind (Open-Meteo) fetches you ask for. Your logbook, jumps and drop-zone edits never leave the device.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            SectionCard("Data sources & attribution") {
                Text(
                    "Winds aloft: Open-Meteo (GFS). METAR: NOAA/FAA AviationWeather.gov (public domain). Aircraft performance: Sora's own conservative built-in notes from public manufacturer sources \u2014 any line marked \u201chandbook-sourced\u201d is an exact POH figure entered manually. No figure is blended, averaged or smoothed, and every value shows both its reference field elevation and the elevation it has been converted to. Built-in performance is a starting estimate \u2014 you must verify TOPL and ROC for your field, aircraft and conditions, including tailwind and the correct aircraft variant.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows how many errors CrashGuard has recorded and, when there are any, lets the log be shared as
 * plain text or cleared.
 */
@Composable
private fun ErrorLogCard() {
    val ctx = LocalContext.current
    // The count is read once, when the card enters composition. Errors recorded while it is on
    // screen do not change it; only Clear does.
    var count by remember { mutableIntStateOf(CrashGuard.count(ctx)) }
    SectionCard("Error log") {
        if (count == 0) {
            Text("No errors recorded.", style = MaterialTheme.typography.bodyMedium)
        } else {
            // One error reads "1 problem recorded…", and three read "3 problems recorded…".
            Text(
                "$count problem${if (count == 1) "" else "s"} recorded on this phone. " +
                    "Sora kept running where it could. Sharing the log helps fix them; " +
                    "it contains no location or logbook data.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // A missing log is shared as an empty string, and only the last 90,000 characters
                // go into the text extra.
                Button(onClick = {
                    val log = CrashGuard.read(ctx) ?: ""
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "Sora 0.8.1 error log")
                        .putExtra(Intent.EXTRA_TEXT, log.takeLast(90_000))
                    try {
                        // A failure to start the chooser is caught here and leaves the card
                        // unchanged.
                        ctx.startActivity(Intent.createChooser(send, "Share error log"))
                    } catch (e: Throwable) {}
                }) { Text("Share log") }
                // Setting count to 0 right after clearing switches the card to "No errors
                // recorded." without reading CrashGuard again.
                TextButton(onClick = {
                    CrashGuard.clear(ctx)
                    count = 0
                }) { Text("Clear") }
            }
        }
    }
}

/** Builds the screen's [SettingsViewModel] from the app container, as [DropZonesScreen] does. */
@Composable
private fun settingsViewModel(): SettingsViewModel {
    // Each section screen calls this, and within one ViewModelStoreOwner they share the instance
    // that viewModel() created first.
    val app = LocalContext.current.appContainer
    return viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(app) as T
    })
}

/**
 * The settings home: a search field and every [SettingsSection] grouped by its group, each with
 * its one-line summary, plus the entries that open their own screens (profile, account, drop
 * zones, about).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(
    settings: Settings,
    onBack: () -> Unit,
    onOpenSection: (SettingsSection) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenDropZones: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The query filters both lists below on every recomposition; an empty or blank query matches
    // every entry.
    var query by remember { mutableStateOf("") }
    // The screens outside SettingsSection are searched by the same rule as the sections.
    val others = listOf(
        SettingsEntry("Profile & badges", Icons.Filled.Person, "You",
            "profile name badges rankings avatar", "Your name, badges and rankings", onOpenProfile),
        SettingsEntry("Account & sharing", Icons.Filled.AccountCircle, "You",
            "account sign in google share shared jumps delete account", "Sign in, shared jumps", onOpenAccount),
        SettingsEntry("Drop zones", Icons.Filled.Place, "Jumping",
            "drop zone dz landing headings pattern phone aircraft metar active", "Edit, choose the active one",
            onOpenDropZones),
        SettingsEntry("About & safety", Icons.Filled.Info, "App",
            "about version disclaimer safety privacy data sources error log", "Version, disclaimer, error log",
            onOpenAbout),
    ).filter { it.matches(query) }
    // Each matching section becomes an entry whose summary is built from the current settings;
    // tapping it calls onOpenSection with that section.
    val sections = SettingsSection.entries.filter { it.matches(query) }.map { s ->
        SettingsEntry(s.title, s.icon, s.group, s.keywords, s.summary(settings)) { onOpenSection(s) }
    }
    // groupBy keeps the order in which groups first appear, so "You" leads, then the sections'.
    val groups = (others.filter { it.group == "You" } + sections + others.filter { it.group != "You" })
        .groupBy { it.group }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Settings") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
        })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Search settings") })
            // groups is empty only when no entry matched; the message quotes the trimmed query.
            if (groups.isEmpty()) Text("Nothing matches \"${query.trim()}\".")
            // Each group gets one card, and its entries keep the order they had in the combined
            // list.
            for ((group, entries) in groups) {
                SectionCard(group) {
                    for (e in entries) {
                        // The whole row is the tap target; the icon has no content description of
                        // its own, since the title beside it names the entry.
                        ClickableRow(onClick = e.onClick) {
                            Icon(e.icon, null)
                            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                                Text(e.title, style = MaterialTheme.typography.bodyLarge)
                                Text(e.summary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** [SettingsSection.matches] for the entries that are not sections. */
private fun SettingsEntry.matches(query: String): Boolean {
    // The query is trimmed and lower-cased, so "  Sign " becomes "sign" and matches the account
    // entry's keywords.
    val q = query.trim().lowercase(Locale.getDefault())
    // The title is lower-cased before the check, but keywords are searched as stored, which is why
    // the keyword strings above are written in lower case.
    return q.isEmpty() || title.lowercase(Locale.getDefault()).contains(q) || keywords.contains(q)
}

/**
 * One settings section: a control for each setting its [SettingsSection.keywords] name, and for
 * [SettingsSection.DATA] the export, import, backup, restore and delete actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSectionScreen(section: SettingsSection, settings: Settings, onBack: () -> Unit) {
    // The controls below all write through this shared view model.
    val vm = settingsViewModel()
    Column(Modifier.fillMaxSize()) {
        // The back icon's content lambda comes from ComposableSingletonsSettingsSection.
        TopAppBar(title = { Text(section.title) }, navigationIcon = {
            IconButton(onClick = onBack, content = ComposableSingletonsSettingsSection.backIcon)
        })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same one-line summary the settings home shows for this section, repeated as a
            // header.
            Text(section.summary(settings), style = MaterialTheme.typography.bodySmall)
            // Picks the block of controls for this section; a section with no branch here would
            // show only its summary.
            when (section) {
                SettingsSection.JUMP -> JumpSettings(settings, vm)
                SettingsSection.CANOPY -> CanopySettings(settings, vm)
                SettingsSection.AUDIO -> {
                    // SwitchRow passes the new Boolean, and the update copies it into a single
                    // field.
                    SwitchRow("Canopy callouts", settings.audioCoach, { v -> vm.update { it.copy(audioCoach = v) } })
                    SwitchRow("Freefall callouts", settings.freefallCallouts,
                        { v -> vm.update { it.copy(freefallCallouts = v) } })
                }
                SettingsSection.SPOT -> {
                    // Spot values are whole numbers; text that does not parse as an Int, such as
                    // "80.5" or "", is not stored, and the last stored value stays.
                    NumberField("Jump run airspeed (kt)", settings.jumpRunAirspeedKt.toString()) { t ->
                        t.toIntOrNull()?.let { v -> vm.update { it.copy(jumpRunAirspeedKt = v) } }
                    }
                    NumberField("Separation between groups (m)", settings.groupSeparationM.toString()) { t ->
                        t.toIntOrNull()?.let { v -> vm.update { it.copy(groupSeparationM = v) } }
                    }
                    // 0 is a valid value here and, as the label says, means opening over the
                    // target.
                    NumberField("Open upwind of the target (m, 0 = over it)", settings.openUpwindM.toString()) { t ->
                        t.toIntOrNull()?.let { v -> vm.update { it.copy(openUpwindM = v) } }
                    }
                }
                SettingsSection.MAPS -> MapsSettings(settings, vm)
                SettingsSection.RECORDING -> RecordingSettings(settings, vm)
                SettingsSection.GENERAL -> {
                    // Units are nested, so changing one copies units as well and keeps the other
                    // three units as they were.
                    Choice("Altitude", AltitudeUnit.entries, settings.units.altitude, { it.label }) { v ->
                        vm.update { it.copy(units = it.units.copy(altitude = v)) }
                    }
                    Choice("Speed", SpeedUnit.entries, settings.units.speed, { it.label }) { v ->
                        vm.update { it.copy(units = it.units.copy(speed = v)) }
                    }
                    Choice("Temperature", TempUnit.entries, settings.units.temperature, { it.label }) { v ->
                        vm.update { it.copy(units = it.units.copy(temperature = v)) }
                    }
                    Choice("Distance on the ground", DistanceUnit.entries, settings.units.distance, { it.label }) { v ->
                        vm.update { it.copy(units = it.units.copy(distance = v)) }
                    }
                    // The coordinate format is stored as the enum's name; CoordFormat.of turns the
                    // stored string back into the entry whose chip is selected.
                    Choice("Coordinates", CoordFormat.entries, CoordFormat.of(settings.coordFormat), { it.label }) { v ->
                        vm.update { it.copy(coordFormat = v.name) }
                    }
                    // Theme chips take their labels from SettingsSection.themeLabel instead of a
                    // label property on ThemeMode.
                    Choice("Theme", ThemeMode.entries, settings.themeMode, { SettingsSection.themeLabel(it) }) { v ->
                        vm.update { it.copy(themeMode = v) }
                    }
                }
                SettingsSection.WEATHER -> {
                    Choice("Forecast model", WeatherModel.entries, settings.weatherModel, { it.label }) { v ->
                        vm.update { it.copy(weatherModel = v) }
                    }
                    // The Today tab's model comparison asks Windy with this key.
                    TextSetting("Windy Point Forecast API key", settings.windyApiKey) { v ->
                        vm.update { it.copy(windyApiKey = v) }
                    }
                    SwitchRow("Gear reminders", settings.gearReminders, { v -> vm.update { it.copy(gearReminders = v) } })
                    // An Int field like the others; per its label, 0 turns the currency window
                    // off.
                    NumberField("Currency window (days, 0 = off)", settings.currencyDays.toString()) { t ->
                        t.toIntOrNull()?.let { v -> vm.update { it.copy(currencyDays = v) } }
                    }
                    // The two alert switches are stored as separate flags and can be set
                    // independently.
                    SwitchRow("Alert when tomorrow has a jump window", settings.alertTomorrowWindow,
                        { v -> vm.update { it.copy(alertTomorrowWindow = v) } })
                    SwitchRow("Alert when conditions change", settings.alertConditionsChange,
                        { v -> vm.update { it.copy(alertConditionsChange = v) } })
                }
                // Data actions do not read the current settings, so only the view model is passed.
                SettingsSection.DATA -> DataSettings(vm)
            }
        }
    }
}

/**
 * Jump heights, default jump type, licence, personal limits and the emergency contact, each
 * written into Settings as it is typed or picked.
 */
@Composable
private fun JumpSettings(s: Settings, vm: SettingsViewModel) {
    // Heights are whole feet; a half-typed or non-numeric entry leaves the stored value unchanged.
    NumberField("Exit altitude (ft)", s.exitAltitudeFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(exitAltitudeFt = v) } }
    }
    // The live jump screen and the coach call BREAK OFF and PULL at these heights above the DZ.
    NumberField("Break-off altitude (ft)", s.breakoffFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(breakoffFt = v) } }
    }
    NumberField("Deployment altitude (ft)", s.deployFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(deployFt = v) } }
    }
    Choice("Jump type", JumpType.entries, s.defaultJumpType, { it.label }) { v ->
        vm.update { it.copy(defaultJumpType = v) }
    }
    // Choosing a licence here only stores it; the limits below are changed only by their own
    // fields.
    Choice("Licence", LicenceLevel.entries, s.licence, { it.label }) { v -> vm.update { it.copy(licence = v) } }
    // Onboarding sets the licence's suggested limits; GO / NO-GO judges the forecast by these.
    Text("Personal limits", style = MaterialTheme.typography.titleSmall)
    // Each limit updates one field of the nested limits copy and keeps the others.
    NumberField("Max wind (kt)", s.limits.maxWindKt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(limits = it.limits.copy(maxWindKt = v)) } }
    }
    NumberField("Max gust (kt)", s.limits.maxGustKt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(limits = it.limits.copy(maxGustKt = v)) } }
    }
    NumberField("Max gust spread (kt)", s.limits.maxGustSpreadKt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(limits = it.limits.copy(maxGustSpreadKt = v)) } }
    }
    NumberField("Min ceiling (ft AGL)", s.limits.minCeilingFtAgl.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(limits = it.limits.copy(minCeilingFtAgl = v)) } }
    }
    // Visibility is the one limit parsed as a Double, so "1.5" is stored as 1.5 km.
    NumberField("Min visibility (km)", s.limits.minVisibilityKm.toString()) { t ->
        t.toDoubleOrNull()?.let { v -> vm.update { it.copy(limits = it.limits.copy(minVisibilityKm = v)) } }
    }
    // HELP after landing texts this number; without one it opens the share sheet.
    TextSetting("Emergency contact name", s.emergencyName) { v -> vm.update { it.copy(emergencyName = v) } }
    // Only the keyboard differs from the name field; the number is stored as typed.
    TextSetting("Emergency contact phone", s.emergencyPhone, KeyboardType.Phone) { v ->
        vm.update { it.copy(emergencyPhone = v) }
    }
}

/**
 * Canopy size, exit weight, manual glide estimates, pattern heights, and a reset for the learned
 * canopy model once it has samples.
 */
@Composable
private fun CanopySettings(s: Settings, vm: SettingsViewModel) {
    // Size is a whole number of square feet; weight and speeds below are parsed as Doubles.
    NumberField("Canopy size (sq ft)", s.canopySqft.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(canopySqft = v) } }
    }
    // Wing loading follows from the canopy size and this weight.
    NumberField("Exit weight (kg)", s.exitWeightKg.toString()) { t ->
        t.toDoubleOrNull()?.let { v -> vm.update { it.copy(exitWeightKg = v) } }
    }
    // The glide shown in the summary comes from these manual estimates until a learned model is
    // trusted.
    NumberField("Canopy airspeed (m/s)", s.canopyAirspeedMps.toString()) { t ->
        t.toDoubleOrNull()?.let { v -> vm.update { it.copy(canopyAirspeedMps = v) } }
    }
    NumberField("Canopy descent rate (m/s)", s.canopyDescentMps.toString()) { t ->
        t.toDoubleOrNull()?.let { v -> vm.update { it.copy(canopyDescentMps = v) } }
    }
    // The pattern's turn heights above the DZ; the coach says "Eyes out" at the downwind entry.
    NumberField("Downwind entry (ft)", s.patternEntryFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(patternEntryFt = v) } }
    }
    // Each pattern height is stored on its own; nothing here checks them against each other.
    NumberField("Base turn (ft)", s.patternBaseFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(patternBaseFt = v) } }
    }
    NumberField("Final turn (ft)", s.patternFinalFt.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(patternFinalFt = v) } }
    }
    // The learned block shows only when at least one jump has been learned from.
    if (s.learnedSamples > 0) {
        Text("Learned from ${s.learnedSamples} jumps", style = MaterialTheme.typography.bodySmall)
        // The reset clears both learned speeds and the sample count in one update, so
        // learnedSamples becomes 0 and this block hides on the next recomposition.
        OutlinedButton(
            onClick = {
                vm.update { it.copy(learnedAirspeedMps = null, learnedDescentMps = null, learnedSamples = 0) }
            },
            content = ComposableSingletonsSettingsSection.resetLearnedCanopyButton,
        )
    }
}

/** The map toolbar's buttons: a switch for each action, and ↑ ↓ to order the shown ones. */
@Composable
private fun MapsSettings(s: Settings, vm: SettingsViewModel) {
    // Stored action names in toolbar order; an action is shown exactly when its name is in this
    // list.
    val shown = s.quickActions
    Text("Toolbar buttons", style = MaterialTheme.typography.titleSmall)
    // Rows follow MapAction's declaration order, not toolbar order; an action's place in the
    // toolbar only decides which arrows are enabled.
    for (action in MapAction.entries) {
        val i = shown.indexOf(action.name)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Switching on appends the action's name at the end of the toolbar list, and switching
            // off removes its first occurrence.
            SwitchRow(action.label, i >= 0, { on ->
                vm.update { it.copy(quickActions = if (on) it.quickActions + action.name else it.quickActions - action.name) }
            }, Modifier.weight(1f))
            if (i >= 0) {
                // With shown = [A, B, C], B has i = 1 and both arrows enabled, A cannot move up
                // and C cannot move down; moving B up gives [B, A, C].
                TextButton(onClick = { vm.update { it.copy(quickActions = it.quickActions.moved(action.name, -1)) } },
                    enabled = i > 0, content = ComposableSingletonsSettingsSection.moveUpButton)
                TextButton(onClick = { vm.update { it.copy(quickActions = it.quickActions.moved(action.name, 1)) } },
                    enabled = i < shown.size - 1, content = ComposableSingletonsSettingsSection.moveDownButton)
            }
        }
    }
    NumberField("Contour interval (m)", s.contourIntervalM.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(contourIntervalM = v) } }
    }
    SwitchRow("Slope shading", s.showSlope, { v -> vm.update { it.copy(showSlope = v) } })
}

/** This list with [id] moved [by] places, or unchanged when that would leave the list. */
private fun List<String>.moved(id: String, by: Int): List<String> {
    // indexOf gives -1 for an id not in the list, which the check below turns into "unchanged".
    val from = indexOf(id)
    val to = from + by
    if (from < 0 || to !in indices) return this
    // removeAt runs first, so inserting at the target index in the shorter list moves the item:
    // moved("C", -1) on [A, B, C] removes C to leave [A, B] and inserts at 1, giving [A, C, B].
    return toMutableList().apply { add(to, removeAt(from)) }
}

@Composable
private fun RecordingSettings(s: Settings, vm: SettingsViewModel) {
    // The context is needed only to open the BRouter store pages through Links.open.
    val ctx = LocalContext.current
    // Recording interval and minimum distance are whole numbers; text that doesn't parse is
    // ignored.
    NumberField("A track point every (s)", s.recordIntervalS.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(recordIntervalS = v) } }
    }
    NumberField("Minimum distance between points (m)", s.recordMinDistanceM.toString()) { t ->
        t.toIntOrNull()?.let { v -> vm.update { it.copy(recordMinDistanceM = v) } }
    }
    SwitchRow("Warn when GPS is lost", s.gpsLossWarning, { v -> vm.update { it.copy(gpsLossWarning = v) } })
    SwitchRow("Navigation alerts (arrival, off route)", s.navAlerts, { v -> vm.update { it.copy(navAlerts = v) } })
    SwitchRow("Count steps", s.countSteps, { v -> vm.update { it.copy(countSteps = v) } })
    // The altitude source is stored as the enum's name and read back through
    // AltitudeSourceMode.of, as the coordinate format is.
    Choice("Altitude source", AltitudeSourceMode.entries, AltitudeSourceMode.of(s.altitudeSource), { it.label }) { v ->
        vm.update { it.copy(altitudeSource = v.name) }
    }
    // Explains the mode in use now, and changes as soon as the stored choice changes.
    Text(AltitudeSourceMode.of(s.altitudeSource).help, style = MaterialTheme.typography.bodySmall)
    SwitchRow("Route online when there is signal", s.planOnlineRouting,
        { v -> vm.update { it.copy(planOnlineRouting = v) } })
    // Offline routing needs the separate BRouter app; the two buttons lead to where it is had.
    SwitchRow("Route offline with the BRouter app", s.planUseBRouterApp,
        { v -> vm.update { it.copy(planUseBRouterApp = v) } })
    // Both buttons open the URLs from BRouterAppClient and do not change any setting.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { Links.open(ctx, BRouterAppClient.PLAY_URL) },
            content = ComposableSingletonsSettingsSection.getBRouterPlayButton)
        OutlinedButton(onClick = { Links.open(ctx, BRouterAppClient.FDROID_URL) },
            content = ComposableSingletonsSettingsSection.getBRouterFDroidButton)
    }
}

/**
 * Export / import of the logbook as CSV, backup / restore of everything as a zip, and deleting all
 * data. Files are picked through the system document picker; the outcome shows as a message.
 */
@Composable
private fun DataSettings(vm: SettingsViewModel) {
    // The context is passed to the file helpers, which read and write the picked documents through
    // it.
    val ctx = LocalContext.current
    // Work launched in this scope is cancelled when this section leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the latest outcome; each helper is handed this state to write its message into, and
    // the Text below shows it.
    val message = remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var restoreFrom by remember { mutableStateOf<Uri?>(null) }
    // A null uri means the picker was closed without a choice, and nothing runs; otherwise the
    // export runs in a coroutine with CrashGuard.handler in its context.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch(CrashGuard.handler) { exportLogbook(vm, ctx, uri, message) }
    }
    // Import accepts any text type or a generic binary type, since picked CSV files can report
    // either.
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(CrashGuard.handler) { importLogbook(vm, ctx, uri, message) }
    }
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch(CrashGuard.handler) { backupData(ctx, uri, message) }
    }
    // Restoring replaces everything, so the picked file is confirmed first.
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        restoreFrom = uri
    }
    // Every data button shares this full-width modifier.
    val full = Modifier.fillMaxWidth()
    // The string passed to launch is the file name suggested in the document picker.
    OutlinedButton({ export.launch("sora-logbook.csv") }, full,
        content = ComposableSingletonsSettingsSection.exportLogbookButton)
    OutlinedButton({ import.launch(arrayOf("text/*", "application/octet-stream")) }, full,
        content = ComposableSingletonsSettingsSection.importJumpsButton)
    OutlinedButton({ backup.launch("sora-backup.zip") }, full,
        content = ComposableSingletonsSettingsSection.backUpEverythingButton)
    // Restore asks only for a zip or a generic binary file; the uri goes to restoreFrom instead of
    // straight to a helper.
    OutlinedButton({ restore.launch(arrayOf("application/zip", "application/octet-stream")) }, full,
        content = ComposableSingletonsSettingsSection.restoreFromBackupButton)
    // This button only raises the confirmation dialog; nothing is deleted until its confirm button
    // is tapped.
    OutlinedButton({ confirmDelete = true }, full,
        content = ComposableSingletonsSettingsSection.deleteAllDataButton)
    // Nothing shows until some action has written a message.
    message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

    // The flag is cleared before the delete coroutine starts, so the dialog closes at once while
    // the deletion runs.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ComposableSingletonsSettingsSection.deleteAllDataTitle,
            text = ComposableSingletonsSettingsSection.deleteAllDataText,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch(CrashGuard.handler) { deleteAllData(vm, message) }
                }, content = ComposableSingletonsSettingsSection.deleteAllDataConfirmButton)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false },
                    content = ComposableSingletonsSettingsSection.deleteAllDataCancelButton)
            },
        )
    }
    // The uri is captured by the let block, so clearing restoreFrom to close the dialog does not
    // lose the file that restoreBackup reads.
    restoreFrom?.let { uri ->
        AlertDialog(
            onDismissRequest = { restoreFrom = null },
            title = ComposableSingletonsSettingsSection.restoreBackupTitle,
            text = ComposableSingletonsSettingsSection.restoreBackupText,
            confirmButton = {
                TextButton(onClick = {
                    restoreFrom = null
                    scope.launch(CrashGuard.handler) { restoreBackup(ctx, uri, message) }
                }, content = ComposableSingletonsSettingsSection.restoreBackupConfirmButton)
            },
            dismissButton = {
                TextButton(onClick = { restoreFrom = null },
                    content = ComposableSingletonsSettingsSection.restoreBackupCancelButton)
            },
        )
    }
}

/**
 * A number typed as text. The field keeps what is typed, so a half-typed value can stand;
 * [onText] decides what of it to store.
 */
@Composable
private fun NumberField(label: String, value: String, onText: (String) -> Unit) {
    // The text is seeded once from value and not keyed on it, so later changes to the stored
    // setting do not replace what is in the field while it stays in composition.
    var text by remember { mutableStateOf(value) }
    // The field is updated first, then onText gets the raw text; callers parse it and drop what
    // does not parse, such as "" or "12.".
    OutlinedTextField(
        text, { text = it; onText(it) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** A line of text typed in, kept like [NumberField]'s so the stored value's echo can't move the cursor. */
@Composable
private fun TextSetting(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onText: (String) -> Unit,
) {
    // Same pattern as NumberField, except that every string is a valid value, so callers store
    // each keystroke as it is.
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(
        text, { text = it; onText(it) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** A labelled row of chips for picking one of [options]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<T>, selected: T, labelOf: (T) -> String, onPick: (T) -> Unit) {
    // The label is a heading above the chips, not part of any chip.
    Text(label, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (o in options) {
            // Selection uses equals, so when selected is not among options, no chip is marked;
            // tapping a chip calls onPick even if it is already selected.
            FilterChip(selected = o == selected, onClick = { onPick(o) }, label = { Text(labelOf(o)) })
        }
    }
}
