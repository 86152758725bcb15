/*
 * Renders the live jump screen from a LiveJumpState: a phase view, an optional map and info tiles,
 * with either a floating control bar or a lock overlay on top. A ticker that runs every 500 ms
 * drives both the timed lock window and the tile refresh. The share bar reads the view model's
 * liveShare flow, and button actions are forwarded to the view model.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.jump.JumpSessionManager
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.share.LiveShareBar
import kotlinx.coroutines.delay

// Live jump screen: status strip, share bar, phase view, map and tiles, with either the
// control bar or the lock overlay on top.
@Composable
private fun LiveScreen(state: LiveJumpState, settings: Settings, model: JumpViewModel) {
    val context = LocalContext.current
    var lockedUntil by remember { mutableStateOf(0L) }  // 0 = unlocked, else epoch ms
    // Seeded with the current time so that the first composition already has a valid clock before
    // the ticker's first pass.
    var tickMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Loops for as long as the screen stays composed; each assignment recomposes the screen, so
    // tiles and the lock window are re-evaluated about twice a second.
    LaunchedEffect(Unit) { while (true) { tickMs = System.currentTimeMillis(); delay(500) } }
    // Derived from the tick, so an expired window is noticed within about 500 ms of lockedUntil;
    // when lockedUntil is 0, any real clock value is larger, so this stays false.
    val locked = tickMs < lockedUntil
    // Kept only with remember, so it returns to true if the screen leaves composition and comes
    // back.
    var showMap by remember { mutableStateOf(true) }
    val units = settings.units
    val eyesOut = JumpSessionManager.isEyesOut(state)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp)
                // Leave room at the bottom so the floating bar doesn't cover the last tiles.
                .padding(bottom = if (locked) 230.dp else 140.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LiveStatusStrip(state)
            // Only a JUMP-kind share gets its share bar with the stop control here.
            val liveShare by model.liveShare.collectAsState()
            // takeIf yields null when there is no share or the share is of another kind, which
            // hides both the bar and its spacer.
            val jumpShare = liveShare?.takeIf { it.kind == LiveKind.JUMP }
            if (jumpShare != null) {
                Spacer(Modifier.height(6.dp))
                // The callbacks are remembered against model and context, so the bar receives the
                // same lambda instances across the frequent tick recompositions.
                LiveShareBar(
                    share = jumpShare,
                    onObservers = remember(model, context) {
                        { model.openObservers(context) }
                    },
                    onStop = model::stopLive,
                )
            }
            Spacer(Modifier.height(6.dp))

            // Eyes-out takes priority over every phase; otherwise canopy and freefall get their
            // own views, and any other phase falls to the climb view.
            when {
                eyesOut -> EyesOut(state, units)
                state.phase == com.peldafen.sora.jump.JumpPhase.CANOPY -> CanopyNav(state, settings)
                state.phase == com.peldafen.sora.jump.JumpPhase.FREEFALL -> Freefall(state, settings)
                else -> ClimbView(state, settings)
            }
            Spacer(Modifier.height(10.dp))
            // The map shows only when toggled on, outside freefall and not eyes-out.
            if (showMap && state.phase != com.peldafen.sora.jump.JumpPhase.FREEFALL && !eyesOut) {
                LiveMap(state, settings, modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp)))
                Spacer(Modifier.height(10.dp))
            }
            // Passing tickMs lets time-based tiles advance on each tick.
            InfoGrid(liveTiles(state, units, tickMs))
        }

        // While the window is open the control bar shows; once it lapses, the overlay returns.
        if (locked) {
            // The control bar floats at the bottom, over the content.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                // onUnlock sets lockedUntil to zero, which closes the window at once instead of
                // waiting for it to expire.
                LiveControlBar(
                    state = state,
                    onOpenCanopy = remember(model, context) { { model.openCanopy(context) } },
                    onStartJump = remember(model) { { model.startJump() } },
                    onEndJump = remember(model) { { model.endJump() } },
                    onUnlock = { lockedUntil = 0L },
                    showMap = showMap,
                    onToggleMap = { showMap = !showMap },
                )
            }
        } else {
            // Example: a press at 10 000 ms sets lockedUntil to 13 000; the bar stays up until a
            // tick reads 13 000 or later, so for roughly 3 to 3.5 seconds.
            JumpLockOverlay(onLock = { lockedUntil = System.currentTimeMillis() + 3_000L })
        }
    }
}
