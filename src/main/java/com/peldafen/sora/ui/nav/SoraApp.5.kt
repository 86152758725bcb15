package com.peldafen.sora.ui.nav

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.ProfileAvatar

@Composable
private fun SingleChoiceSegmentedButtonRowScope.logHomeTabs(
    showTracks: MutableState<Boolean>,
) {
    // Index 1 is "Tracks", so showTracks true selects Tracks and false selects Jumps.
    listOf("Jumps", "Tracks").forEachIndexed { i, label ->
        val selected = showTracks.value == (i == 1)
        // Keyed on showTracks and i so each button keeps the same click lambda across
        // recompositions.
        val onClick = remember(showTracks, i) { { showTracks.value = i == 1 } }
        SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index = i, count = 2),
        ) { Text(label) }
    }
}

@Composable
private fun logHomeAvatar(settings: Settings, account: State<Account?>) {
    ProfileAvatar(account = account.value?.user, displayName = settings.profileName, size = 40.dp)
}

private fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        // Popping to the start destination with saved state keeps tab switches from stacking
        // screens, and lets a tab's back stack be restored later.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy.
        launchSingleTop = true
        // Map routes always start fresh instead of restoring saved state.
        restoreState = !route.startsWith("map")
    }
}
