/*
 * Two private composables share caller-owned MutableState holders. A chip row flips a Boolean
 * between full and capped. A grade section passes that Boolean and a nullable sample index to
 * GradeProfileChart, then a legend.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.plan.RouteAnalysis

@Composable
private fun filterChipsRow(state: MutableState<Boolean>) {
    // Both chips derive from this one read, so exactly one is ever selected; clicking the
    // already-selected chip rewrites the same value.
    val capped = state.value
    Row {
        FilterChip(
            selected = !capped,
            onClick = { state.value = false },
            label = { Text("Full points") },
        )
        Spacer(Modifier.width(4.dp))
        FilterChip(
            selected = capped,
            onClick = { state.value = true },
            label = { Text("Capped") },
        )
    }
}

@Composable
private fun gradeSection(
    analysis: RouteAnalysis,
    selectedSample: MutableState<Int?>,
    prefs: UnitPrefs,
    capped: MutableState<Boolean>,
) {
    // The chart gets plain values, and its callback writes the chosen index back, so recomposition
    // passes the new selection in.
    GradeProfileChart(
        analysis = analysis,
        selectedSample = selectedSample.value,
        onSelectSample = { selectedSample.value = it },
        prefs = prefs,
        capped = capped.value,
        height = 190.dp,
    )
    Spacer(Modifier.height(6.dp))
    Legend()
}
