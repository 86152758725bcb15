/*
 * Builds the summary block for a route plan inside an existing Column: a header line from the
 * draft's profile label and anchor count, then two rows of paired metrics. All figures come from
 * analysis.stats. Distance and altitude are formatted with the user's UnitPrefs through Units, and
 * duration through PlanFormat. As a ColumnScope extension, it can only be called from a Column's
 * content.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.plan.PlanDraft
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.ui.components.Metric

// Headline card content: route profile, anchor count, then distance/time and
// climb/descent figures; missing elevation values show a dash.
@Composable
internal fun ColumnScope.HeadlineCardContent(
    draft: PlanDraft,
    analysis: RouteAnalysis,
    prefs: UnitPrefs,
) {
    Column(Modifier.padding(16.dp)) {
        // For example, a draft with four anchors shows "<label> · 4 points".
        Text(
            "${draft.profile.label} · ${draft.anchors.size} points",
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(6.dp))
        // Each Metric gets weight(1f), so the two metrics split the row width evenly.
        Row(Modifier.fillMaxWidth()) {
            Metric(
                label = "Distance",
                value = Units.distance(analysis.stats.lengthM, prefs),
                modifier = Modifier.weight(1f),
            )
            Metric(
                label = "Time",
                value = PlanFormat.duration(analysis.stats.timeS),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // gainM is nullable. When it is present it is shown in the preferred altitude unit
            // with a "+" prefix; otherwise the dash is shown.
            Metric(
                label = "Climb",
                value = analysis.stats.gainM
                    ?.let { "+" + Units.altitudeFromMeters(it, prefs) } ?: "—",
                modifier = Modifier.weight(1f),
            )
            // Same null handling as Climb, but the prefix is the Unicode minus sign rather than an
            // ASCII hyphen.
            Metric(
                label = "Descent",
                value = analysis.stats.lossM
                    ?.let { "−" + Units.altitudeFromMeters(it, prefs) } ?: "—",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
