/*
 * Builds a route's headline summary card: a route preview on top, then three rows that each split
 * their width evenly between two label-over-value cells filled from a RouteAnalysis. HeadlineCard
 * formats each analysis value to text and hands it to Headline, which only lays out and styles the
 * pair.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis

@Composable
private fun HeadlineCard(analysis: RouteAnalysis, draft: PlanDraft, prefs: UnitPrefs) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        ),
        shape = RoundedCornerShape(20.dp),
    ) {
        // The preview gets the draft's planned maximum depth alongside the analysis, so it draws
        // from both the plan and the computed result.
        InteractiveRoutePreview(analysis = analysis, plannedDepthM = draft.maxDepthM)
        Column(Modifier.padding(20.dp)) {
            Row(Modifier.fillMaxWidth()) {
                // Giving both cells weight 1f makes each take half the row, so the two columns
                // line up across all three rows.
                Headline("RMV", formatBar(analysis.rmv), Modifier.weight(1f))
                Headline("SAC", formatBar(analysis.sac), Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth()) {
                Headline("Density", formatDensity(analysis.density), Modifier.weight(1f))
                Headline(
                    "Turnaround",
                    if (analysis.turnaroundPressure > Pressure.ZERO) {
                        formatBar(analysis.turnaroundPressure)
                    } else {
                        "—"
                    },
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth()) {
                // Both durations are cut to whole seconds before formatting, so any fraction of a
                // second is dropped.
                Headline("Travel", formatDuration(analysis.travelTime.inWholeSeconds), Modifier.weight(1f))
                Headline("Total", formatDuration(analysis.totalDiveTime.inWholeSeconds), Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Headline(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        // Label and value both use onPrimaryContainer so they stay readable on the card's
        // primaryContainer background.
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}
