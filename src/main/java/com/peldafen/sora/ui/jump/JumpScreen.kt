package com.peldafen.sora.ui.jump

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.getAppContainer
import com.peldafen.sora.jump.LiveJumpState

private val gearChecks = listOf(
    "Gear check done (3-rings, reserve pin, handles)",
    "AAD on",
    "Altimeter set to zero",
    "Helmet & audible on",
    "Phone zipped in a secure pocket or mount"
)

@Composable
fun JumpScreen(
    settings: Settings,
    onOpenLogEntry: (Long) -> Unit,
    onSetupDz: () -> Unit,
    onOpenMap: () -> Unit = {},
    onShareJump: (Long) -> Unit = {}
) {
    val context = LocalContext.current
    val appContainer = context.getAppContainer()
    val model: JumpViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds JumpViewModel, so the cast is
            // unchecked.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = JumpViewModel(appContainer) as T
        }
    )
    val live: LiveJumpState by model.live.collectAsState()
    // Keep the screen awake while a jump is in progress, and let it sleep normally otherwise.
    val view = LocalView.current
    // Keying on the boolean reruns the effect only when the awake condition flips, not on every
    // state emission.
    LaunchedEffect(live.active && !live.finished) {
        view.keepScreenOn = live.active && !live.finished
    }
    when {
        // Finished is checked before active, so a jump that has both flags set shows the landed
        // screen, not the live one.
        live.finished -> LandedScreen(live, settings, model, onOpenLogEntry, onOpenMap, onShareJump)
        live.active -> LiveScreen(live, settings, model)
        else -> PreJumpScreen(settings, model, onSetupDz)
    }
}
