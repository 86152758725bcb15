package com.peldafen.sora.ui.jump

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.links.ExternalLinks
import com.peldafen.sora.core.share.LiveKind
import com.peldafen.sora.jump.LiveJumpState
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.share.LiveShareBar
import com.peldafen.sora.ui.theme.LocalStatusColors

// Landed screen: the outcome of a jump, the live share bar and the action buttons.
@Composable
private fun LandedScreen(
    state: LiveJumpState, settings: Settings, model: JumpViewModel,
    onOpenLogEntry: (Long) -> Unit, onOpenMap: () -> Unit, onShareJump: (Long) -> Unit,
) {
    val context = LocalContext.current
    val activeDz = model.activeDz.collectAsState()
    // Plain remember, not rememberSaveable, so this flag resets when the screen leaves composition
    // or the activity is recreated.
    val showOk = remember { mutableStateOf(false) }
    val prefs = settings.units
    val pos = state.position
    val liveShare = model.liveShare.collectAsState()
    // Only a share of kind JUMP counts here; a share of any other kind leaves jumpShare null, so
    // the live URL is not appended and the share bar stays hidden.
    val jumpShare = liveShareOf(liveShare)?.takeIf { it.kind == LiveKind.JUMP }
    val liveUrl = jumpShare?.url
    // Example with a position and a jump share: "My location: <maps link> Follow me live: <url>".
    // Without a position, the live link is still appended after the unavailable notice.
    val coordsText = (if (pos == null) "My location is unavailable."
    else "My location: " + ExternalLinks.mapsPoint(pos.lat, pos.lon)) +
        (liveUrl?.let { " Follow me live: $it" } ?: "")

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Falls back to the current time when there is no summary, so the header always shows a
        // time.
        Text("LANDED · ${Formats.time(state.summary?.landingTimeMillis ?: System.currentTimeMillis())}",
            style = MaterialTheme.typography.headlineMedium)

        // The no-jump card replaces every other section, including the OK prompt and the get-back
        // help.
        if (state.noJumpDetected) {
            SectionCard(title = "No jump detected") { noJumpContent(model, this) }
        } else {
            // Primary "are you OK" actions.
            if (!landedFlag(showOk)) {
                // Shown only while landedFlag(showOk) is false.
                Text("Are you OK?", style = MaterialTheme.typography.titleLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = { onOkClick(showOk) },
                        modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LocalStatusColors.current.go),
                    ) { jumpScreenButtonLabelGo() }
                    // The no-go button sends the same coordsText that the get-back section uses,
                    // so both carry the live link when there is one.
                    Button(
                        onClick = { onShareLocation(coordsText, settings, context) },
                        modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LocalStatusColors.current.noGo),
                    ) { jumpScreenButtonLabelNoGo() }
                }
                OutlinedButton(onClick = { onOpenAppClick(context) }, modifier = Modifier.fillMaxWidth()) { jumpScreenOutlinedLabel() }
            }

            // Live-share controls, shown only while a jump share is running.
            if (jumpShare != null) {
                LiveShareBar(share = jumpShare, onStart = { onShareLive(model, context) }, onStop = model::stopLive)
            }

            if (state.offLanding) {
                // Caution colour at 0.18 alpha tints the card instead of filling it solid.
                Card(colors = CardDefaults.cardColors(containerColor = LocalStatusColors.current.caution.copy(alpha = 0.18f))) {
                    jumpScreenCardLabel()
                }
            }

            SectionCard(title = "Get back") {
                getBackContent(pos, prefs, context, activeDz, onOpenMap, coordsText,this)
            }

            // The jump details card needs a summary and is skipped when there is none.
            state.summary?.let { s ->
                SectionCard(title = "This jump" ) {
                    thisJumpContent(s, prefs, state, model, onOpenLogEntry, onShareJump, this)
                }
            }
        }
    }
}
