package com.peldafen.sora.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Paragliding
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.getAppContainer
import com.peldafen.sora.jump.JumpPhase

/**
 * Each route pattern must equal a destination's route exactly, because tab selection and tab-bar
 * visibility compare against destination.route. For map that is the pattern with its {layer} and
 * {edit} placeholders, not a filled-in route.
 */
private val tabs = listOf(
    Tab("today", "today", "Today", Icons.Filled.WbSunny),
    Tab("map?layer={layer}&edit={edit}", Routes.map(), "Map", Icons.Filled.Map),
    Tab("jump", "jump", "Jump", Icons.Filled.Paragliding),
    Tab("log", "log", "Log", Icons.AutoMirrored.Filled.MenuBook),
    Tab("gear", "gear", "Gear", Icons.Filled.Backpack),
)

@Composable
fun SoraApp(settings: Settings) {
    val controller = rememberNavController()
    val entry by controller.currentBackStackEntryAsState()
    // Null until the back stack has an entry. Then no tab matches, so the tab row is hidden, and
    // the jump switch below still counts it as "not on jump".
    val route = entry?.destination?.route
    val context = androidx.compose.ui.platform.LocalContext.current
    // These collectors recompose SoraApp on every session, recorder or badge update, which keeps
    // the jump dot and recording pill current.
    val liveJump by context.getAppContainer().jumpSession.state.collectAsState()
    val recorder by context.getAppContainer().recorder.state.collectAsState()
    val pendingBadges by context.getAppContainer().profile.pendingBadges.collectAsState()
    // While a live jump session is running outside the ground phase and the jump screen
    // isn't showing, switch to it. Only reacts to session changes, never locks navigation.
    LaunchedEffect(liveJump.active, liveJump.phase) {
        // route is read from the composition that launched this effect. A change of route alone
        // does not restart it; only a change in active or phase does.
        if (liveJump.active && liveJump.phase != JumpPhase.GROUND && route != "jump") {
            navigateTab(controller, "jump")
        }
    }
    // Detail screens reached from a tab have other routes, so the tab row hides there and only the
    // guard and recording pill remain.
    val showTabs = tabs.any { it.route == route }
    Scaffold(
        bottomBar = {
            Column {
                // Location guard comes first, above the recording pill and the tabs.
                com.peldafen.sora.ui.components.LocationGuard()
                // The recording pill sits above the nav bar, except on the map screen.
                if (recorder.recording && route != "map?layer={layer}&edit={edit}") {
                    com.peldafen.sora.ui.tracks.RecordingMiniBar(
                        state = recorder,
                        units = settings.units,
                        // Tapping the pill opens the map.
                        onOpen = { navigateTab(controller, Routes.map()) },
                        onPause = { com.peldafen.sora.places.TrackRecorderService.pause(context) },
                        onResume = { com.peldafen.sora.places.TrackRecorderService.resume(context) },
                        onStop = { com.peldafen.sora.places.TrackRecorderService.stopRecording(context) },
                    )
                }
                // Placed last in the Column, so the tab row always sits at the very bottom of the
                // bar.
                if (showTabs) {
                    // Tab row only on the top-level tab routes.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        tonalElevation = 0.dp,
                    ) {
                        tabs.forEach { tab ->
                            val selected = route == tab.route
                            NavigationBarItem(
                                selected = selected,
                                onClick = { navigateTab(controller, tab.route) },
                                icon = {
                                    // Only "Jump" lights up with a dot: a live session is running.
                                    val showBadge = tab.route == "jump" && liveJump.active
                                    androidx.compose.foundation.layout.Box {
                                        androidx.compose.material3.Icon(
                                            tab.icon, contentDescription = tab.label)
                                        if (showBadge) {
                                            androidx.compose.foundation.layout.Box(
                                                modifier = Modifier
                                                    .align(Alignment.TopEnd)
                                                    .offset(
                                                        x = 5.dp,
                                                        y = (-3).dp,
                                                    )
                                                    .size(9.dp)
                                                    .clip(CircleShape)
                                                    .background(
                                                        com.peldafen.sora.ui.theme.Cloud))
                                        }
                                    }
                                },
                                label = { Text(tab.label) },
                                alwaysShowLabel = true,
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        scaffoldBody(context, controller, settings, pendingBadges, padding)
    }
}
