package com.peldafen.sora.ui.gear

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.WingLoading
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.ServiceKind
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.components.StatusChip

/**
 * One rig: its details and sizes (with the wing loading at the user's exit weight), the service
 * rules with their status, and the components. Edits to the details are kept here until Save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RigDetailScreen(rigId: Long, settings: Settings, onBack: () -> Unit) {
    val container = LocalContext.current.appContainer
    val vm: RigDetailViewModel = viewModel(
        key = "rig-$rigId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RigDetailViewModel(container, rigId) as T
        },
    )
    val rig by vm.rig.collectAsState()
    val components by vm.components.collectAsState()
    val rules by vm.rules.collectAsState()
    val jumps by vm.jumpCount.collectAsState()
    var addingComponent by rememberSaveable { mutableStateOf(false) }
    var addingRule by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(rig?.name ?: "Rig") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            actions = { IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Rounded.Delete, "Delete rig") } },
        )
        val loaded = rig ?: return@Column
        // The draft restarts from the stored rig whenever the stored rig changes (after Save too).
        var draft by remember(loaded) { mutableStateOf(loaded) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("Rig") {
                Text("$jumps jumps logged on this rig")
                LabeledField("Name", draft.name) { draft = draft.copy(name = it) }
                LabeledField("Container", draft.container) { draft = draft.copy(container = it) }
                LabeledField("Main canopy", draft.mainCanopy) { draft = draft.copy(mainCanopy = it) }
                NumberField("Main size (sq ft)", draft.mainSizeSqft) { draft = draft.copy(mainSizeSqft = it) }
                LabeledField("Reserve canopy", draft.reserveCanopy) { draft = draft.copy(reserveCanopy = it) }
                NumberField("Reserve size (sq ft)", draft.reserveSizeSqft) { draft = draft.copy(reserveSizeSqft = it) }
                LabeledField("AAD", draft.aadType) { draft = draft.copy(aadType = it) }
                LabeledField("Notes", draft.notes) { draft = draft.copy(notes = it) }
                Text(wingLoadingLine(settings.exitWeightKg, draft))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Archived", Modifier.weight(1f))
                    Switch(checked = draft.archived, onCheckedChange = { draft = draft.copy(archived = it) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.save(draft) }, enabled = draft != loaded) { Text("Save") }
                    if (loaded.isActive) {
                        Text("Active rig", Modifier.align(Alignment.CenterVertically))
                    } else {
                        OutlinedButton(onClick = { vm.setActive() }) { Text("Make active") }
                    }
                }
            }

            SectionCard("Service", action = { TextButton(onClick = { addingRule = true }) { Text("Add rule") } }) {
                if (rules.isEmpty()) Text("No service rules")
                rules.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(r.rule.label, style = MaterialTheme.typography.titleSmall)
                            Text(
                                r.status.describe() +
                                    (r.status.dueEpochMillis?.let { " · due ${Formats.date(it)}" }.orEmpty()),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        StatusChip(r.status.level)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { vm.markServiced(r.rule) }) { Text("Mark serviced") }
                        TextButton(onClick = { vm.deleteRule(r.rule) }) { Text("Delete") }
                    }
                }
            }

            SectionCard("Components", action = { TextButton(onClick = { addingComponent = true }) { Text("Add") } }) {
                if (components.isEmpty()) Text("No components")
                components.forEach { comp ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(comp.name, style = MaterialTheme.typography.titleSmall)
                            val sub = listOfNotNull(
                                comp.serial.takeIf { it.isNotBlank() }?.let { "S/N $it" },
                                comp.manufactured.takeIf { it.isNotBlank() }?.let { "made $it" },
                            ).joinToString(" · ")
                            if (sub.isNotEmpty()) Text(sub, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = { vm.deleteComponent(comp) }) {
                            Icon(Icons.Rounded.Delete, "Delete ${comp.name}")
                        }
                    }
                }
            }
        }
    }

    if (addingComponent) {
        AddComponentDialog(
            onDismiss = { addingComponent = false },
            onAdd = { name, serial, made -> addingComponent = false; vm.addComponent(name, serial, made) },
        )
    }
    if (addingRule) {
        AddRuleDialog(
            onDismiss = { addingRule = false },
            onAdd = { label, kind, interval -> addingRule = false; vm.addRule(label, kind, interval) },
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete rig?") },
            text = { Text("Its components and service rules are deleted with it.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(onBack) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/** Main (and reserve) wing loading at [exitWeightKg]; a size of 0 is unknown and shows a dash. */
private fun wingLoadingLine(exitWeightKg: Double, rig: RigEntity): String {
    fun fmt(v: Double?) = v?.let { "%.2f".format(it) } ?: "—"
    return "Wing loading: main ${fmt(WingLoading.of(exitWeightKg, rig.mainSizeSqft))}" +
        " · reserve ${fmt(WingLoading.of(exitWeightKg, rig.reserveSizeSqft))} lb/sq ft"
}

@Composable
private fun LabeledField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/** A whole-number field; blank reads as 0. Keeps its own text so a cleared field stays blank. */
@Composable
private fun NumberField(label: String, value: Int, onChange: (Int) -> Unit) {
    var text by remember { mutableStateOf(if (value > 0) value.toString() else "") }
    OutlinedTextField(
        text,
        { t ->
            text = t.filter(Char::isDigit)
            onChange(text.toIntOrNull() ?: 0)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AddComponentDialog(onDismiss: () -> Unit, onAdd: (String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var serial by remember { mutableStateOf("") }
    var made by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New component") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledField("Component", name) { name = it }
                LabeledField("Serial number", serial) { serial = it }
                LabeledField("Date of manufacture", made) { made = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAdd(name.trim(), serial.trim(), made.trim()) }, enabled = name.isNotBlank()) {
                Text("Add")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun AddRuleDialog(onDismiss: () -> Unit, onAdd: (String, ServiceKind, Int) -> Unit) {
    var label by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(ServiceKind.DAYS) }
    var interval by remember { mutableStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New service rule") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledField("Rule", label) { label = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(kind == ServiceKind.DAYS, { kind = ServiceKind.DAYS }, label = { Text("Days") })
                    FilterChip(kind == ServiceKind.JUMPS, { kind = ServiceKind.JUMPS }, label = { Text("Jumps") })
                }
                NumberField(if (kind == ServiceKind.DAYS) "Every … days" else "Every … jumps", interval) { interval = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAdd(label.trim(), kind, interval) }, enabled = label.isNotBlank() && interval > 0) {
                Text("Add")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
