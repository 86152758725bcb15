package com.peldafen.sora.ui.jump

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.theme.LocalStatusColors
import com.peldafen.sora.ui.theme.instrumentNumber
import kotlin.math.abs
import kotlin.math.roundToInt

// Accessors for the live screen's state holders.
private fun getControlsUntilMs(state: MutableState<Long>): Long = state.value

private fun setControlsUntilMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getNowMs(state: MutableState<Long>): Long = state.value

private fun setNowMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Keeps the controls visible for another 20 seconds.
private fun touchControls(controlsUntilMs: MutableState<Long>) {
    // The deadline is absolute wall-clock time. Each touch resets it to 20 s from now rather than
    // adding to it.
    setControlsUntilMs(controlsUntilMs, System.currentTimeMillis() + 20000L)
}

private fun getShowDebug(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDebug(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onShareLiveLink(model: JumpViewModel, ctx: Context) {
    model.shareLiveLink(ctx)
}

/**
 * A deadline of 0 is already past, so the controls hide at once after stopping.
 */
private fun onStop(model: JumpViewModel, ctx: Context, controlsUntilMs: MutableState<Long>) {
    model.stop(ctx)
    setControlsUntilMs(controlsUntilMs, 0L)
}

private fun onForceCanopy(model: JumpViewModel, controlsUntilMs: MutableState<Long>) {
    touchControls(controlsUntilMs)
    model.forcePhase(JumpPhase.CANOPY)
}

private fun onForceLanded(model: JumpViewModel, controlsUntilMs: MutableState<Long>) {
    // Landing hides the controls at once, while forcing canopy keeps them up for 20 s.
    setControlsUntilMs(controlsUntilMs, 0L)
    model.forcePhase(JumpPhase.LANDED)
}

private fun onHideControls(controlsUntilMs: MutableState<Long>) {
    setControlsUntilMs(controlsUntilMs, 0L)
}

private fun onToggleDebug(controlsUntilMs: MutableState<Long>, debug: MutableState<Boolean>) {
    touchControls(controlsUntilMs)
    setShowDebug(debug, !getShowDebug(debug))
}

private fun onScreenTouched(controlsUntilMs: MutableState<Long>) {
    touchControls(controlsUntilMs)
}

@Composable
private fun ClimbView(s: LiveJumpState, settings: Settings) {
    val u = settings.units
    Text(
        text = if (s.groundIsMsl) "Altitude MSL (no ground reference)" else "Altitude above ground",
        color = Color.Gray,
    )
    Text(
        text = Units.altitudeNumber(s.aglM, u),
        color = Color.White,
        style = instrumentNumber,
    )
    Text(u.altitude.label, color = Color.Gray, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(4.dp))
    Text(
        if (s.phase == JumpPhase.GROUND) "Waiting for climb — put the phone away. Exit is detected automatically."
        else "Climbing. Secure your phone; Sora will detect your exit.",
        color = Color.LightGray, textAlign = TextAlign.Center,
    )
    Text(
        "Height: barometer + GPS fused", color = Color.Gray, style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Freefall(s: LiveJumpState, settings: Settings) {
    val u = settings.units
    // Thresholds are in feet, so height is converted from metres first; e.g. 1000 m gives about
    // 3281 ft.
    val agl = s.aglM * 3.28084
    val colors = LocalStatusColors.current
    // Branch order matters: above breakoff there is no call, between deploy and breakoff it is
    // BREAK OFF, and at or below deploy it is PULL. If breakoffFt is not above deployFt, BREAK OFF
    // never shows.
    val (color, call) = when {
        agl > settings.breakoffFt -> colors.go to ""
        agl > settings.deployFt -> colors.caution to "BREAK OFF"
        else -> colors.noGo to "PULL"
    }
    Spacer(Modifier.height(24.dp))
    Text(
        Units.altitudeNumber(s.aglM, u), color = color,
        style = instrumentNumber.copy(fontSize = 120.sp, lineHeight = 124.sp),
    )
    Text(u.altitude.label, color = Color.Gray, style = MaterialTheme.typography.titleLarge)
    // An empty call means above breakoff, so no call line is drawn.
    if (call.isNotEmpty()) {
        Text(
            call, color = color, fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.displayMedium,
        )
    }
    Spacer(Modifier.height(16.dp))
    Text(
        "${abs(s.verticalSpeedMps).roundToInt()} m/s",
        color = Color.White, style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        "Supplemental only — use your altimeter",
        color = Color.Gray, style = MaterialTheme.typography.bodySmall,
    )
}
