package com.peldafen.sora.ui.jump

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.HazardHit
import com.peldafen.sora.core.calc.ReachResult
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.components.statusColor
import com.peldafen.sora.ui.theme.LocalStatusColors

@Composable
private fun ReachBanner(result: ReachResult, safeName: String?, prefs: UnitPrefs) {
    val color = result.status.statusColor()
    // The banner always prints a leading "+", so only the magnitude of the margin is formatted
    // here.
    val margin = Units.altitudeFromMeters(kotlin.math.abs(result.marginM), prefs)
    // Any status other than GO or CAUTION is shown as unreachable, naming the safe field when one
    // is given.
    val text = when (result.status) {
        GoStatus.GO -> "✓ REACHABLE  +$margin"
        GoStatus.CAUTION -> "! TIGHT  +$margin"
        else -> if (safeName != null) "✕ CAN'T REACH — go to $safeName" else "✕ CAN'T REACH — pick a safe field"
    }
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        color = Color.White,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun HazardBanner(hit: HazardHit, prefs: UnitPrefs) {
    Text(
        "⚠ ${hit.shape.label.uppercase()} ${Units.distance(hit.distanceM, prefs)}",
        Modifier
            .fillMaxWidth()
            .background(LocalStatusColors.current.noGo, RoundedCornerShape(14.dp))
            .padding(12.dp),
        color = Color.White,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun EyesOut(state: LiveJumpState, prefs: UnitPrefs) {
    // The hazard banner appears only while a hazard is set; otherwise the screen starts at the
    // spacer.
    state.hazard?.let { HazardBanner(it, prefs) }
    Spacer(Modifier.height(8.dp))
    Text("EYES OUT", color = Color.White, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Black)
    // Below, the arrow angle is the landing heading minus our ground track, wrapped into 0–360
    // because Kotlin's % keeps the sign of the dividend. For example, target 10 and track 350 give
    // -340, then 20. With no track, the raw heading is used instead.
    Spacer(Modifier.height(16.dp))
    // Arrow: angle toward the landing area relative to our ground track.
    state.landingHeadingDeg?.let { target ->
        val rotation = state.trackDeg?.let { track -> ((target - track) % 360 + 360) % 360 }
            ?: target.toDouble()
        // compass landing-heading arrow
        BigArrow(rotation.toFloat(), LocalStatusColors.current.go, Modifier.size(240.dp))
        Text("Final toward " + Units.bearing(target.toDouble()), color = Color.White, style = MaterialTheme.typography.headlineSmall)
    }
    Spacer(Modifier.height(8.dp))
    Text(Units.altitudeFromMeters(state.heightAboveGroundM, prefs), color = Color.Gray, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun BigArrow(rotationDeg: Float, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val c = center
        // At zero rotation the arrow points to the top of the canvas, and it turns about the
        // centre.
        rotate(rotationDeg, c) {
            val w = size.width
            val h = size.height
            val path = Path().apply {
                moveTo(w / 2, h * 0.05f)
                lineTo(w * 0.85f, h * 0.5f)
                lineTo(w * 0.62f, h * 0.5f)
                lineTo(w * 0.62f, h * 0.95f)
                lineTo(w * 0.38f, h * 0.95f)
                lineTo(w * 0.38f, h * 0.5f)
                lineTo(w * 0.15f, h * 0.5f)
                close()
            }
            drawPath(path, color)
            // The ring uses the width as its diameter, which matches the square size the caller
            // passes in.
            drawCircle(Color.White.copy(alpha = 0.15f), radius = w / 2, center = Offset(w / 2, h / 2), style = Stroke(4f))
        }
    }
}
