/*
 * Renders a route's time-and-daylight card, with the planned pace, a daylight verdict, time-model
 * chips and a dialog for choosing the start time. TimeCard decides the effective start, runs the
 * daylight check from the route's duration and end points, and owns two boolean states: whether
 * the dialog is open and whether it shows text input. It passes these states down to the helper
 * composables, which flip them only through the small setter functions. Confirming the dialog
 * turns the picked hour and minute into a timestamp for onStart and then closes the dialog.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldafen.sora.R
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.plan.Daylight
import com.peldafen.sora.core.plan.DaylightCheck
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.RouteStats
import com.peldafen.sora.core.plan.TimeModel
import com.peldafen.sora.ui.components.Metric
import com.peldafen.sora.ui.components.SectionCard
import java.util.Calendar
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeCard(
    analysis: RouteAnalysis,
    draft: PlanDraft,
    prefs: UnitPrefs,
    settings: Settings,
    startTime: Long?,
    onStart: (Long) -> Unit,
    onModel: (TimeModel) -> Unit,
    onPace: (Double) -> Unit,
) {
    val showPicker = remember { mutableStateOf(false) }
    // Without a chosen start time, plan from the moment the card was first shown
    val now = remember { System.currentTimeMillis() }
    val start = startTime ?: now
    // Reads the first and last track points, so the track needs at least one point; with exactly
    // one point, from and to are the same location.
    val from = GeoPoint(analysis.track.lat[0], analysis.track.lon[0])
    val to = GeoPoint(analysis.track.lat[analysis.track.n - 1], analysis.track.lon[analysis.track.n - 1])
    // Keyed on start and analysis, so the daylight check reruns only when the start time or the
    // route changes.
    val day = remember(start, analysis) {
        Daylight.check(start, analysis.stats.timeS, from, to, PlanSession.Companion::tzOffsetSeconds)
    }
    SectionCard("Time and daylight") {
        timeCardDaylight(day, draft, settings, startTime, onStart, showPicker, onModel, onPace)
    }
    if (timeCardExpanded(showPicker)) {
        // Because this remember sits inside the if, it leaves composition when the dialog closes,
        // so each opening re-reads the current start.
        val calendar = remember { Calendar.getInstance().apply { timeInMillis = start } }
        // The true argument selects a 24-hour clock, with the hour and minute taken from start.
        val pickerState = rememberTimePickerState(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true,
        )
        // This flag is created fresh each time the dialog opens, so the dialog always starts on
        // the clock dial rather than text input.
        val keyboard = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { timeCardDismiss(showPicker) },
            confirmButton = { timeCardDialogBody(pickerState, onStart, showPicker, keyboard) },
            dismissButton = { timeCardDialogActions(showPicker) },
            title = { Text("Start time") },
            text = { timeCardPicker(pickerState, keyboard) },
        )
    }
}

@Composable
private fun timeCardDaylight(
    check: com.peldafen.sora.core.plan.DaylightCheck,
    draft: PlanDraft,
    settings: Settings,
    startTime: Long?,
    onStart: (Long) -> Unit,
    state: MutableState<Boolean>,
    onModel: (TimeModel) -> Unit,
    onPace: (Double) -> Unit
) {
    val daylight = stringResource(R.string.durDaylight)
    val night = stringResource(R.string.durNight)
    val warnedPace = stringResource(R.string.paceWarning)
    // A null status hides both the status label and the finish clock.
    check.status?.let { status ->
        val color = when (status) {
            Daylight.Status.DAY -> AppSpec.Green
            Daylight.Status.OVERTIME -> MaterialTheme.colorScheme.error
            else -> AppSpec.Amber
        }
        val label = when (status) {
            Daylight.Status.DAY -> daylight
            Daylight.Status.OVERTIME -> night
            else -> warnedPace
        }
        Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // An empty finish clock means there is no time to show, so that line is skipped.
        if (check.finishClock.isNotEmpty()) {
            Text(stringResource(R.string.daylightClock, check.finishClock),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The value is the session pace in seconds per kilometre, formatted as a duration.
        Text(PlanFormat.duration(draft.session.paceSecondsPerKm), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.paceUnit), style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.width(8.dp))
        // The button only sets the shared flag, and TimeCard shows the dialog on its next
        // recomposition.
        FilledTonalIconButton(
            onClick = { timeCardSetExpanded(state, true) },
            shape = CircleShape,
        ) {
            Icon(Icons.Outlined.Timer, stringResource(R.string.unitSeconds))
        }
    }
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.padding(vertical = 8.dp)
    ) {
        // There is one chip per TimeModel entry. A tap only reports the model through onModel, and
        // the highlight moves only after the caller updates draft.session.
        items(TimeModel.entries) { model ->
            FilterChip(
                enabled = draft.editable,
                selected = draft.session.timeModel == model,
                onClick = { onModel(model) },
                label = { Text(timeModelLabel(model)) },
                shape = RoundedCornerShape(16.dp)
            )
        }
    }
}

private fun timeCardExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun timeCardSetExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timeCardPicker(state: TimePickerState, state1: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
        // When the flag is true the dialog shows the TimeInput text fields, and otherwise the
        // TimePicker dial.
        if (timeCardIsDisplayingSpinner(state1)) {
            TimeInput(state = state)
        } else {
            TimePicker(state = state)
        }
    }
}

private fun timeCardIsDisplayingSpinner(state1: MutableState<Boolean>): Boolean = state1.value

private fun timeCardSetDisplayingSpinner(state1: MutableState<Boolean>, value: Boolean) {
    state1.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun timeCardDialogBody(state: TimePickerState, function: (Long) -> Unit, state1: MutableState<Boolean>, state2: MutableState<Boolean>) {
    TextButton({
        // The calendar starts at the current date in the default time zone, and only the hour and
        // minute are replaced, with seconds and milliseconds zeroed. Picking 06:30 at 14:00
        // therefore yields 06:30 today, which is earlier than now.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, state.hour)
        calendar.set(Calendar.MINUTE, state.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        function(calendar.timeInMillis)
        // The dialog closes only after onStart has received the new time.
        timeCardSetExpanded(state1, false)
    }) { Text(androidx.compose.ui.res.stringResource(com.peldafen.sora.R.string.ok)) }
    // The button flips between the text fields and the dial, and the picker state keeps the chosen
    // hour and minute across the switch.
    TextButton({ timeCardSetDisplayingSpinner(state2, !timeCardIsDisplayingSpinner(state2)) }) { Text("Keyboard") }
}

@Composable
private fun timeCardDialogActions(state1: MutableState<Boolean>) {
    // Cancel closes the dialog without calling onStart, so the previous start stays in effect.
    TextButton({ timeCardSetExpanded(state1, false) }) { Text(androidx.compose.ui.res.stringResource(com.peldafen.sora.R.string.cancel)) }
}

/**
 * Tapping outside the dialog or pressing back behaves like Cancel.
 */
private fun timeCardDismiss(state1: MutableState<Boolean>) {
    timeCardSetExpanded(state1, false)
}
