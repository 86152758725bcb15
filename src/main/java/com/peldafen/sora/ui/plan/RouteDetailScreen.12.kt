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
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.components.SectionCard

/** Climb guide: what you grind, documented. Tap jumps the profile to it. */
@Composable
private fun ClimbsCard(analysis: RouteAnalysis, onClimb: (Int) -> Unit, prefs: UnitPrefs) {
  SectionCard("Climbs") {
    analysis.climbs.forEachIndexed { i, climb ->
      if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
      // One stable onClick per climb, not a fresh allocation on every recomposition.
      val onClick = remember(onClimb, climb) { { onClimb(climb.start) } }
      Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp)) {
        Text(
          "Climb ${i + 1}: +${Units.altitudeFromMeters(climb.gainM, prefs)} over ${Units.distance(climb.lengthM, prefs)}",
          fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
        )
        // The duration is time at climb.end minus time at climb.start, so analysis.time must be
        // cumulative along the track.
        Text(
          "Average ${PlanFormat.grade(climb.avgPct)}, steepest ${PlanFormat.grade(climb.maxPct)} · starts at ${Units.distance(climb.startM, prefs)} · top ${Units.altitudeFromMeters(climb.topEle, prefs)} · ≈ ${PlanFormat.duration(analysis.time[climb.end] - analysis.time[climb.start])}",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/** Per-leg breakdown — the "why does this take what it takes" transparency. */
@Composable
private fun LegsCard(analysis: RouteAnalysis, draft: PlanDraft, prefs: UnitPrefs, onShow: (Int) -> Unit) {
  SectionCard("Legs") {
    analysis.legs.forEachIndexed { i, leg ->
      if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
      // Keyed on analysis and i rather than the leg, because the lambda reads
      // analysis.track.anchorAt[i] and must be rebuilt when a new analysis arrives.
      val onClick = remember(onShow, analysis, i) { { onShow(analysis.track.anchorAt[i]) } }
      Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 2.dp)) {
        // Leg i runs from anchor i to anchor i + 1, hence both names.
        Text(
          "${legName(draft, i)} → ${legName(draft, i + 1)}",
          fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
        )
        Text(
          listOf(
            Units.distance(leg.distM, prefs),
            "+${Units.altitudeFromMeters(leg.gainM, prefs)}",
            "−${Units.altitudeFromMeters(leg.lossM, prefs)}",
            PlanFormat.duration(leg.timeS),
            leg.engine.label,
          ).joinToString(" · "),
          style = MaterialTheme.typography.bodySmall,
        )
        // A note appears only when present, shown in the error colour.
        leg.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
      }
    }
  }
}

/**
 * The anchor's own name wins; the fallback applies only when the anchor is missing or unnamed.
 */
private fun legName(draft: PlanDraft, i: Int): String =
  draft.anchors.getOrNull(i)?.name
    ?: when (i) {
      0 -> "Start"
      // Checked after 0, so a single anchor reads "Start"; with no anchors lastIndex is -1 and
      // never matches, so the name falls to "Point $i".
      draft.anchors.lastIndex -> "Finish"
      else -> "Point $i"
    }
