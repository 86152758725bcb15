package com.peldafen.sora.ui.plan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.plan.DaylightCheck
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.TimeModel
import com.peldafen.sora.ui.components.Metric
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Time card of the route detail screen: departure and arrival metrics,
// daylight warnings, and the departure, walking-time and pace chips.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.TimeCard(
    check: DaylightCheck,
    draft: PlanDraft,
    settings: Settings,
    departLocal: Long?,
    onDepart: (Long?) -> Unit,
    showPicker: MutableState<Boolean>,
    onModel: (TimeModel) -> Unit,
    onPace: (Double) -> Unit,
) = SectionCard("Departure & time") {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // A null departLocal means departing now; otherwise the sub line keeps only the text
        // before the first comma of the day-and-clock string.
        Metric(
            "Depart",
            PlanFormat.clock(check.start),
            Modifier.weight(1f),
            sub = if (departLocal == null) "now"
            else PlanFormat.dayClock(check.start).substringBefore(','),
        )
        Metric(
            "Arrive",
            PlanFormat.clock(check.arrival),
            Modifier.weight(1f),
            color = if (check.arrivesAfterDark) MaterialTheme.colorScheme.error else null,
        )
        // A missing sunset shows a dash, and the dark line is dropped when dusk is null.
        Metric(
            "Sunset",
            check.sunset?.let { PlanFormat.clock(it) } ?: "—",
            Modifier.weight(1f),
            sub = check.dusk?.let { "dark ${PlanFormat.clock(it)}" },
        )
    }
    // Only one warning is shown, most severe first: after dark hides the after-sunset note, and
    // the before-dawn note appears only when arrival is fine.
    if (check.arrivesAfterDark) {
        Text(
            "⚠ You'd arrive after dark — start earlier or shorten the route.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else if (check.arrivesAfterSunset) {
        Text(
            "Arrival after sunset, before dark. Carry a headlamp.",
            style = MaterialTheme.typography.bodyMedium,
        )
    } else if (check.startsBeforeDawn) {
        Text("You'd start before first light.", style = MaterialTheme.typography.bodyMedium)
    }
    // Scrolls sideways so the chips stay on one line on narrow screens.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FilterChip(
            selected = departLocal == null,
            onClick = { onDepart(null) },
            label = { Text("Now") },
        )
        // This chip opens the picker instead of setting a time, and it stays selected whenever a
        // departure is set.
        FilterChip(
            selected = departLocal != null,
            onClick = { showPicker.value = true },
            label = {
                val dateFmt = remember {
                    // Remembered so the formatter is built once per composition rather than on
                    // every recomposition; the locale is the one current at that first build.
                    SimpleDateFormat("EEE d MMM", Locale.getDefault())
                }
                Text(departLocal?.let { dateFmt.format(Date(it)) } ?: "Pick date")
            },
        )
    }

    // The walking-time model only applies to foot plans.
    if (draft.profile.kind == com.peldafen.sora.core.plan.PlanKind.FOOT) {
        androidx.compose.material3.Text(
            "Walking time",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        val model = TimeModel.of(settings.planTimeModel)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TimeModel.entries.forEach { m ->
                FilterChip(
                    selected = m == model,
                    onClick = { onModel(m) },
                    label = { Text(m.label) },
                )
            }
        }
        androidx.compose.material3.Text(
            model.help,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Pace applies to every plan kind except car.
    if (draft.profile.kind != com.peldafen.sora.core.plan.PlanKind.CAR) {
        androidx.compose.material3.Text(
            "Your pace",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Pace is a Double, so a chip counts as selected when the stored pace is within 0.01
            // of its value rather than exactly equal; a stored 1.25 still highlights "Relaxed".
            listOf(0.8 to "Fast", 1.0 to "Normal", 1.25 to "Relaxed", 1.5 to "Slow")
                .forEach { (value, label) ->
                    FilterChip(
                        selected = kotlin.math.abs(settings.planPace - value) < 0.01,
                        onClick = { onPace(value) },
                        label = { Text("$label · ×$value") },
                    )
                }
        }
    }
    androidx.compose.material3.Text(
        "Times are estimates without breaks. Check conditions, daylight and your group before you go.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
