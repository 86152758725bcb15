/*
 * Builds the app's root screen. It collects settings, the live jump state and pending badges from
 * the app container as lifecycle-aware state, and shows a spinner until settings arrive. It then
 * picks the start destination and wraps the content in a Scaffold with a bottom bar. While a jump
 * is active, an effect sends navigation to the "jump" route. NavigationTabs draws the bar items
 * and turns the jump tab into a gradient circle that reads "Live" during a jump.
 */
package com.peldafen.sora.ui.nav

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.BadgeState
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.profile.BadgeCelebration

@Composable
fun SoraApp() {
    val context = LocalContext.current
    val container = context.appContainer
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // The initial value of null lasts until the repository flow emits, and that null drives the
    // loading branch below.
    val settingsState = container.repository.settings.collectAsStateWithLifecycle(initialValue = null)
    val settings = settingsState.value
    val liveJumpState = container.jumpEngine.state.collectAsStateWithLifecycle()
    val pendingBadges = container.profile.pendingBadges.collectAsStateWithLifecycle()

    // The effect re-runs whenever the route, the active flag or the program id changes, so leaving
    // the jump screen during an active jump navigates straight back.
    androidx.compose.runtime.LaunchedEffect(currentRoute, liveJumpState.value.active, settings?.currentProgramId) {
        if (settings != null && liveJumpState.value.active && currentRoute != "jump") {
            // launchSingleTop keeps a second jump entry off the back stack when jump is already on
            // top.
            navController.navigate("jump") { launchSingleTop = true }
        }
    }

    if (settings == null) {
        Scaffold {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // Returning here keeps anything that needs settings from composing before they load.
        return
    }
    val resolvedSettings = settings

    // Both values must be set to reach "today". For example, a user with onboardedAt set but no
    // currentProgramId still lands on onboarding.
    val startDestination = if (resolvedSettings.onboardedAt == null || resolvedSettings.currentProgramId == null) "onboarding" else "today"
    // currentRoute is null before the back stack has an entry, so the start destination stands in
    // and the bar decision stays consistent.
    val current = currentRoute ?: startDestination
    val showChrome = current != "onboarding"

    Scaffold(
        bottomBar = {
            if (showChrome) {
                NavigationBar {
                    NavigationTabs(current, navController, liveJumpState)
                }
            }
        }
    ) { padding ->
        SoraAppContent(context, navController, resolvedSettings, pendingBadges, padding)
    }
}

@Composable
private fun RowScope.NavigationTabs(
    current: String,
    navController: NavHostController,
    liveJumpState: State<LiveJumpState>
) {
    tabs.forEach { tab ->
        val selected = current == tab.route
        // Selection compares tab.route, while clicks navigate to tab.navRoute.
        val isJump = tab.route == "jump"
        NavigationBarItem(
            selected = selected,
            onClick = { navController.navigateTab(tab.navRoute) },
            icon = {
                if (isJump) {
                    val active = liveJumpState.value.active
                    val primary = if (active) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary
                    // During a jump the accent is a fixed colour rather than the theme's tertiary
                    // colour.
                    val accent = if (active) Color(0xFFFF5E3A) else MaterialTheme.colorScheme.tertiary
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .shadow(8.dp, CircleShape, ambientColor = primary, spotColor = primary)
                            .background(Brush.linearGradient(listOf(primary, accent)), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon keeps tab.label as its description even when the visible label
                        // reads "Live".
                        Icon(tab.icon, contentDescription = tab.label, Modifier.size(26.dp), tint = Color.White)
                    }
                } else {
                    Icon(tab.icon, tab.label)
                }
            },
            label = { Text(if (isJump && liveJumpState.value.active) "Live" else tab.label) }
        )
    }
}
