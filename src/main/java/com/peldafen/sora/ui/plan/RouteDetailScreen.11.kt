package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.TimeModel
import com.peldafen.sora.ui.components.SectionCard
import java.util.Calendar

@Composable
private fun ClimbsCard(analysis: RouteAnalysis, prefs: UnitPrefs, onShow: (Int) -> Unit) {
    SectionCard(title = "Climbs") {
        if (analysis.climbs.isEmpty()) {
            Text("No significant climbs detected.", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(
                "${analysis.climbs.size} climb${if (analysis.climbs.size == 1) "" else "s"} detected.",
                style = MaterialTheme.typography.bodyMedium,
            )
            analysis.climbs.forEachIndexed { idx, climb ->
                ClimbRow(idx, climb, prefs, onZoom = { onShow(idx) })
                // Dividers go only between rows, never after the last climb.
                if (idx < analysis.climbs.size - 1) HorizontalDivider()
            }
        }
    }
}

private fun clearStartTime(onStartTimeSet: (Long?) -> Unit) {
    onStartTimeSet(null)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartTimeRow(
    startTimeMillis: Long?,
    onSelectModel: (TimeModel) -> Unit,
    onStartTimeSet: (Long?) -> Unit,
    selectedTimeModel: TimeModel,
    speedPresets: List<Pair<String, Double>>,
    selectedSpeedFactor: Double,
    onSpeedFactor: (Double) -> Unit,
    timeState: TimePickerState,
) {
    // Plain remember, so the open dialog does not survive a configuration change.
    val picking = remember { mutableStateOf(false) }
    // Whether the picked clock time is meant for tomorrow instead of today.
    val tomorrow = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Null means no start time, and the button then shows the placeholder text.
            TextButton(onClick = { clearStartTime(onStartTimeSet) }) { Text("Clear") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { picking.value = true }) {
                Text(startTimeMillis?.let { PlanFormat.dayClock(it) } ?: "Pick a start time")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per TimeModel entry, in declaration order.
            TimeModel.entries.forEach { m ->
                FilterChip(
                    selected = m == selectedTimeModel,
                    onClick = { onSelectModel(m) },
                    label = { Text(m.label) },
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            speedPresets.forEach { (label, factor) ->
                FilterChip(
                    selected = factor == selectedSpeedFactor,
                    onClick = { onSpeedFactor(factor) },
                    label = { Text("$label \u00d7%.2g".format(factor)) },
                )
            }
        }
    }

    // Both the picker state and the tomorrow flag outlive the dialog, so reopening it shows the
    // last choice.
    if (picking.value) {
        AlertDialog(
            onDismissRequest = { picking.value = false },
            confirmButton = { confirmButton(timeState, onStartTimeSet, tomorrow, picking) },
            dismissButton = { dismissButton(picking) },
            text = { timePickerContent(timeState, tomorrow) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timePickerContent(
    timeState: TimePickerState,
    tomorrow: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // These two chips are exclusive; "Time" means today.
            FilterChip(
                selected = !tomorrow.value,
                onClick = { tomorrow.value = false },
                label = { Text("Time") },
            )
            FilterChip(
                selected = tomorrow.value,
                onClick = { tomorrow.value = true },
                label = { Text("Tomorrow") },
            )
        }
        Spacer(Modifier.height(8.dp))
        TimePicker(state = timeState)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun confirmButton(
    timeState: TimePickerState,
    onCommit: (Long) -> Unit,
    tomorrow: MutableState<Boolean>,
    picking: MutableState<Boolean>,
) {
    TextButton(onClick = {
        // Start from now; "Tomorrow" shifts the day DST-aware before the
        // picker's clock time is applied.
        val cal = Calendar.getInstance().apply {
            if (tomorrow.value) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
            set(Calendar.HOUR_OF_DAY, timeState.hour)
            set(Calendar.MINUTE, timeState.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        onCommit(cal.timeInMillis)
        picking.value = false
    }) { Text("Set") }
}

@Composable
private fun dismissButton(picking: MutableState<Boolean>) {
    TextButton(onClick = { picking.value = false }) { Text("Cancel") }
}
