package com.peldafen.sora.ui.jump

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.jump.LiveJumpState
import kotlin.math.abs
import kotlin.math.roundToInt

// Canopy navigation panel: bearing arrow, distance, altitude and landing heading.
@Composable
private fun CanopyNav(state: LiveJumpState, settings: Settings) {
    val u = settings.units

    // Bearing to show: nav bearing when set, else target bearing.
    val navBearing = state.navBearingDeg ?: state.targetBearingDeg
    // Direction arrow: relative to ground track when a track is known, else absolute (north-up).
    val track = state.trackDeg
    val arrowRotation: Double? = navBearing?.let {
        // Kotlin's % keeps the dividend's sign, so adding 360 and taking % 360 again keeps the
        // result in 0..360. For example, bearing 10 and track 350 give -340, then 20.
        if (track != null) ((it - track) % 360 + 360) % 360 else it
    }
    // This must match the condition above, because the label and the turn instruction assume the
    // arrow is relative to the track exactly when this is true.
    val relative = track != null

    // Hazard and reach banners first.
    state.hazard?.let { HazardBanner(it, u) }
    state.reach?.let { ReachBanner(it, state.alternateName, u) }

    Spacer(Modifier.height(6.dp))
    Text(
        state.navLabel + if (relative) " (relative to your track)" else " (north up)",
        color = Color.Gray
    )
    Spacer(Modifier.height(6.dp))

    if (arrowRotation != null) {
        BigArrow(
            degrees = arrowRotation.toFloat(),
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.size(190.dp)
        )
        // Map 0..360 to a signed turn: positive is right, negative is left.
        val turn = if (arrowRotation > 180) arrowRotation - 360 else arrowRotation
        // Without a track, a left or right turn has no meaning, so the absolute bearing is shown.
        val instruction = if (!relative) {
            "Bearing ${Units.bearing(navBearing)}"
        } else {
            when {
                // Within 15° either side counts as straight ahead, which avoids flicker between
                // small left and right turns.
                abs(turn) < 15 -> "AHEAD"
                turn > 0 -> "TURN ${turn.roundToInt()}° RIGHT"
                else -> "TURN ${(-turn).roundToInt()}° LEFT"
            }
        }
        Text(
            instruction,
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    } else {
        Text("No target set — showing height only", color = Color.LightGray)
    }

    Spacer(Modifier.height(12.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val d = state.navDistanceM ?: state.targetDistanceM
            Text(Units.distance(d, u), style = MaterialTheme.typography.displaySmall, color = Color.White)
            // Drops any " (…)" suffix from the label; a label without " (" is kept whole.
            Text("to ${state.navLabel.substringBefore(" (").lowercase()}", color = Color.Gray)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                Units.altitudeFromMeters(state.heightAboveGroundM, u),
                style = MaterialTheme.typography.displaySmall, color = Color.White
            )
            val tag = if (state.terrainAglM != null) "above ground here" else "AGL"
            // Only the magnitude is printed; the ↓ supplies the direction.
            Text("$tag · ↓${"%.1f".format(abs(state.verticalSpeedMps))} m/s", color = Color.Gray)
        }
    }

    state.landingHeadingDeg?.let { h ->
        Spacer(Modifier.height(10.dp))
        Text(
            "Land toward ${Units.bearing(h.toDouble())} ${Units.compass(h.toDouble())}",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.secondary
        )
    }

}
