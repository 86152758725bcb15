package com.peldafen.sora.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.PlanColorBy
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.WayTags
import com.peldafen.sora.ui.components.SectionCard

@Composable
private fun ColorByChips(settings: Settings, onPick: (PlanColorBy) -> Unit) {
    // The chips hold no state of their own, so a pick shows as selected only once the caller has
    // stored it in settings.
    val by = PlanColorBy.of(settings.planColorBy)
    // Scrolls sideways instead of wrapping, so every entry stays on one line on narrow screens.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Colour by", style = MaterialTheme.typography.labelLarge)
        PlanColorBy.entries.forEach {
            // Entries are distinct, so at most one chip matches by and is marked selected.
            FilterChip(
                selected = it == by,
                onClick = { onPick(it) },
                label = { Text(it.label) },
            )
        }
    }
}

// Colour key for the steepness classes.
@Composable
private fun Legend() {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One swatch per steepness class, in WayTags.STEEPNESS order.
        WayTags.STEEPNESS.forEach { tc ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clip comes before background so the fill takes the rounded 2 dp shape; in the
                // other order the corners would stay square.
                Box(
                    Modifier.width(14.dp).height(8.dp).clip(RoundedCornerShape(2.dp))
                        .background(PlanFormat.color(tc.color)),
                )
                Spacer(Modifier.width(4.dp))
                Text(tc.label, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun StatsCard(analysis: RouteAnalysis, prefs: UnitPrefs) {
    val stats = analysis.stats
    SectionCard("Statistics") {
        statsCardContent(stats, prefs, analysis, this@SectionCard)
    }
}
