package com.peldafen.sora.ui.settings

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.LandingRule
import com.peldafen.sora.appContainer
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.util.CrashGuard

const val DISCLAIMER_TEXT = "Sora gives supplemental information only. It is NOT an altimeter, audible, AAD or a substitute for training, your instructors or your drop zone's rules. Phone sensors can be wrong or fail. Weather and upper winds are model forecasts, not observations or official briefings. Follow your DZ's rules about phones in freefall. You are responsible for your own safety."

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropZonesScreen(onBack: () -> Unit, onEditOnMap: () -> Unit) {
    val app = LocalContext.current.appContainer
    // The factory ignores modelClass and always builds SettingsViewModel, so the unchecked cast
    // holds only while this call asks for that type. viewModel() runs the factory only when the
    // owner has no cached instance; later recompositions reuse the existing model.
    val vm: SettingsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SettingsViewModel(app) as T
    })
    val dzs by vm.dropZones.collectAsState()
    // The initial value is null, so no radio button is selected until the settings flow emits.
    val settings by app.settings.settings.collectAsState(initial = null)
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
            for (dz in dzs) {
                SectionCard(dz.name) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = settings?.activeDzId == dz.id,
                            onClick = { vm.setActiveDz(dz.id) },
                        )
                        Column(Modifier.weight(1f)) {
                            // Four decimals is about 11 m of latitude. format uses the default
                            // locale, so some locales show decimal commas.
                            Text("%.4f, %.4f · %.0f m".format(dz.latitude, dz.longitude, dz.elevationM),
                                style = MaterialTheme.typography.bodySmall)
                            Text(
                                if (dz.rule == LandingRule.FIXED_HEADINGS)
                                    "Landing headings ${dz.landingHeadings}" else "Lands into wind",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(onClick = { editing = dz }) { Text("Edit") }
                        // Deletion runs at once, with no confirmation step.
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
        // These remember calls have no key. Edits survive recomposition while the dialog is open
        // and are dropped when editing returns to null, so the next dialog starts again from the
        // entity's values.
        var rule by remember { mutableStateOf(dz.rule) }
        var headings by remember { mutableStateOf(dz.landingHeadings) }
        var phone by remember { mutableStateOf(dz.phone) }
        var aircraft by remember { mutableStateOf(dz.defaultAircraft) }
        // A null METAR station shows as an empty field, and on save a blank field goes back to
        // null instead of an empty string.
        var metar by remember { mutableStateOf(dz.metarIcao ?: "") }
        var left by remember { mutableStateOf(dz.leftHandPattern) }
        // Save writes rule and hand pattern back as strings (rule.name, "LEFT" or "RIGHT"). The
        // headings text is saved even under INTO_WIND, where its field is hidden.
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                Button(onClick = {
                    vm.saveDz(dz.copy(
                        name = name, ruleName = rule.name, landingHeadings = headings,
                        phone = phone, defaultAircraft = aircraft,
                        metarIcao = metar.ifBlank { null },
                        handPattern = if (left) "LEFT" else "RIGHT",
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
                        FilterChip(selected = rule == LandingRule.INTO_WIND,
                            onClick = { rule = LandingRule.INTO_WIND },
                            label = { Text("Into wind") })
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = rule == LandingRule.FIXED_HEADINGS,
                            onClick = { rule = LandingRule.FIXED_HEADINGS },
                            label = { Text("Landing headings") })
                    }
                    // The field is only hidden, not cleared, so switching back to FIXED_HEADINGS
                    // shows the earlier text again.
                    if (rule == LandingRule.FIXED_HEADINGS) {
                        OutlinedTextField(headings, { headings = it }, label = { Text("Landing headings (°, comma or / separated)") })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(selected = left, onClick = { left = true }, label = { Text("Left hand") })
                        Spacer(Modifier.width(6.dp))
                        FilterChip(selected = !left, onClick = { left = false }, label = { Text("Right hand") })
                    }
                    OutlinedTextField(phone, { phone = it }, label = { Text("Drop zone phone number") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(aircraft, { aircraft = it }, label = { Text("Default aircraft") })
                    // Input is uppercased and cut to four characters, so extra typing or a longer
                    // paste keeps only the first four.
                    OutlinedTextField(metar, { metar = it.uppercase().take(4) },
                        label = { Text("METAR station, e.g. EGTF") })
                }
            },
        )
    }
}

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
                    // This version literal is also used in the error-log share subject.
                    Text("Version 0.8.1 · by Example Apps",
                        style = MaterialTheme.typography.bodySmall)
                    Text("exampleapps.example/sora",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            SectionCard("Safety") {
                Text(DISCLAIMER_TEXT, style = MaterialTheme.typography.bodyMedium)
            }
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

@Composable
private fun ErrorLogCard() {
    val ctx = LocalContext.current
    // The count is read once, when the card enters composition. Errors recorded while the card is
    // showing do not appear until it is composed again.
    var count by remember { mutableIntStateOf(CrashGuard.count(ctx)) }
    SectionCard("Error log") {
        if (count == 0) {
            Text("No errors recorded.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(
                "$count problem${if (count == 1) "" else "s"} recorded on this phone. " +
                    "Sora kept running where it could. Sharing the log helps fix them; " +
                    "it contains no location or logbook data.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Button(onClick = {
                    val log = CrashGuard.read(ctx) ?: ""
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "Sora 0.8.1 error log")
                        .putExtra(Intent.EXTRA_TEXT, log.takeLast(90_000))
                    try {
                        // Any throwable from starting the chooser, such as having no activity to
                        // handle it, is caught and dropped. In that case the tap has no visible
                        // effect.
                        ctx.startActivity(Intent.createChooser(send, "Share error log"))
                    } catch (e: Throwable) {}
                }) { Text("Share log") }
                // Setting count to 0 switches the card to its empty message without reading the
                // log again.
                TextButton(onClick = {
                    CrashGuard.clear(ctx)
                    count = 0
                }) { Text("Clear") }
            }
        }
    }
}
