/*
 * Renders each climb of a RouteAnalysis as a clickable row in one card. Tapping a row passes the
 * climb's start index to onClimb. The same start and end indices pick cumulative times from
 * analysis.time to estimate how long the climb takes. Distances and altitudes are formatted
 * through Units with the caller's prefs, and grades and durations through PlanFormat.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.components.SectionCard

/** Climb guide: what you grind, documented. Tap jumps the profile to it. */
@Composable
private fun ClimbsCard(analysis: RouteAnalysis, onClimb: (Int) -> Unit, prefs: UnitPrefs) {
  SectionCard("Climbs") {
    // An empty climbs list draws no rows; i numbers climbs from 1 and skips the divider above the
    // first row.
    analysis.climbs.forEachIndexed { i, climb ->
      if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
      // One stable onClick per climb, not a fresh allocation on every recomposition.
      val onClick = remember(onClimb, climb) { { onClimb(climb.start) } }
      Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp)) {
        Text(
          "Climb ${i + 1}: +${Units.altitudeFromMeters(climb.gainM, prefs)} over ${Units.distance(climb.lengthM, prefs)}",
          fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
        )
        // The duration is the cumulative time at the end index minus that at the start index, so
        // 1500 s minus 900 s gives 600 s.
        Text(
          "Average ${PlanFormat.grade(climb.avgPct)}, steepest ${PlanFormat.grade(climb.maxPct)} · starts at ${Units.distance(climb.startM, prefs)} · top ${Units.altitudeFromMeters(climb.topEle, prefs)} · ≈ ${PlanFormat.duration(analysis.time[climb.end] - analysis.time[climb.start])}",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}
