/*
 * Hosts the app's navigation: one NavController drives both a bottom tab bar and a NavHost that
 * maps each route string to a screen. The bar observes the back stack as Compose state, so it
 * recomposes on every navigation to update the highlighted tab and to hide itself on the
 * full-screen routes. Each screen gets plain lambdas that push a detail route or pop the stack, so
 * no screen touches the controller itself. Detail routes carry Long ids (plus an optional share
 * flag) that are read back from the entry's arguments.
 */
package com.peldafen.sora.ui.nav

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.about.AboutScreen
import com.peldafen.sora.ui.compass.CompassScreen
import com.peldafen.sora.ui.gear.GearScreen
import com.peldafen.sora.ui.gear.RigDetailScreen
import com.peldafen.sora.ui.log.Jump3DScreen
import com.peldafen.sora.ui.log.JumpDetailScreen
import com.peldafen.sora.ui.log.LogScreen
import com.peldafen.sora.ui.map.MapScreen
import com.peldafen.sora.ui.places.PlaceDetailScreen
import com.peldafen.sora.ui.places.PlacesScreen
import com.peldafen.sora.ui.plan.PlanScreen
import com.peldafen.sora.ui.plan.Route3DScreen
import com.peldafen.sora.ui.settings.SettingsScreen

@Composable
fun SoraApp(
    settings: Settings,
    onShowOnMap: (lat: Double, lon: Double, zoom: Float) -> Unit = {_,_,_ -> },
) {
    val controller = rememberNavController()
    // Zero content insets mean the padding handed to the NavHost covers only the bottom bar's
    // height, not the system bars.
    Scaffold(
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0.dp),
        bottomBar = {
            val backStack by controller.currentBackStackEntryAsState()
            val route = backStack?.destination?.route
            // Hide bottom nav on routes that want the full screen.
            val hideOn = setOf(
                Routes.SETTINGS,
                Routes.ABOUT,
                Routes.COMPASS,
            )
            val showBar = route !in hideOn
            if (showBar) {
                // The route is compared as its registered pattern string, so an argument route
                // would have to be listed by its pattern to be hidden; only settings, about and
                // compass drop the bar.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                ) {
                    // A tab is highlighted when the current destination or any graph enclosing it
                    // has the tab's route; a null back stack entry (before the first destination)
                    // leaves every tab unselected.
                    BottomTabs.forEach { tab ->
                        val selected = backStack?.destination?.hierarchy
                            ?.any { it.route == tab.route } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                controller.navigate(tab.route) {
                                    // Everything above the start destination (the map) is popped
                                    // and saved, so switching tabs never grows the stack beyond
                                    // map plus one tab's screens. For example, map → plan → plan
                                    // 3D, then tapping another tab, saves plan and plan 3D;
                                    // tapping the plan tab later brings both back.
                                    popUpTo(controller.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    // Single top stops a repeated tap on the current tab from
                                    // pushing a second copy, and restoreState brings back the
                                    // stack that saveState stored for that tab.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    painter = painterResource(if (selected) tab.iconSelected else tab.icon),
                                    contentDescription = stringResource(tab.labelRes),
                                )
                            },
                            label = { Text(stringResource(tab.labelRes)) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = controller,
            startDestination = Routes.MAP,
            modifier = Modifier.padding(padding),
        ) {
            // Start destination and target of every tab's popUpTo, so it stays at the bottom of
            // the stack while tabs are switched.
            composable(Routes.MAP) {
                MapScreen(
                    onOpenPlace = { id -> controller.navigate(Routes.placeDetail(id)) },
                )
            }
            composable(Routes.PLAN) {
                PlanScreen(
                    settings = settings,
                    onOpenRoute3D = { id -> controller.navigate(Routes.plan3d(id)) },
                )
            }
            // The id defaults to -1 so the route can be reached without one; takeIf turns -1, 0 or
            // any negative id into null, and Route3DScreen receives null rather than an invalid
            // id.
            composable(
                Routes.PLAN_3D,
                arguments = listOf(navArgument("id") { type = NavType.LongType; defaultValue = -1L }),
            ) { entry ->
                val routeId = entry.arguments?.getLong("id")?.takeIf { it > 0 }
                Route3DScreen(
                    routeId = routeId,
                    settings = settings,
                    onBack = { controller.popBackStack() },
                )
            }
            composable(Routes.COMPASS) {
                CompassScreen(
                    settings = settings,
                    onBack = { controller.popBackStack() },
                )
            }
            composable(Routes.GEAR) {
                GearScreen(
                    settings = settings,
                    onOpenRig = { id -> controller.navigate(Routes.rigDetail(id)) },
                )
            }
            // No default is declared, so the id is required by the route; the 0L fallback only
            // covers an entry with no arguments bundle.
            composable(
                Routes.RIG_DETAIL,
                arguments = listOf(navArgument("id") { type = NavType.LongType })
            ) { entry ->
                RigDetailScreen(
                    rigId = entry.arguments?.getLong("id") ?: 0L,
                    settings = settings,
                    onBack = { controller.popBackStack() },
                )
            }
            composable(Routes.LOG) {
                LogScreen(
                    settings = settings,
                    onOpenJump = { id -> controller.navigate(Routes.jumpDetail(id)) },
                )
            }
            // The share flag is optional and defaults to false, so only callers that pass it
            // explicitly open the jump in share mode.
            composable(
                Routes.JUMP_DETAIL,
                arguments = listOf(
                    navArgument("id") { type = NavType.LongType },
                    navArgument("share") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { entry ->
                val jumpId = entry.arguments?.getLong("id") ?: 0L
                // This read falls back to false when the arguments bundle is missing, matching the
                // declared default.
                val startInShareMode = entry.arguments?.getBoolean("share") ?: false
                // The 3D view reuses the jumpId already read from this entry, so the detail and 3D
                // screens always show the same jump.
                JumpDetailScreen(
                    jumpId = jumpId,
                    settings = settings,
                    onBack = { controller.popBackStack() },
                    startInShareMode = startInShareMode,
                    onShowJump3D = { controller.navigate(Routes.jump3d(jumpId)) },
                )
            }
            composable(
                Routes.JUMP_3D,
                arguments = listOf(navArgument("id") { type = NavType.LongType }),
            ) { entry ->
                Jump3DScreen(
                    jumpId = entry.arguments?.getLong("id") ?: 0L,
                    settings = settings,
                    onBack = { controller.popBackStack() },
                )
            }
            // Both the map screen and this list push the same place-detail route, so a place
            // opened from either lands on one shared detail screen.
            composable(Routes.PLACES) {
                PlacesScreen(
                    settings = settings,
                    onSelectPlace = { id -> controller.navigate(Routes.placeDetail(id)) },
                )
            }
            composable(
                Routes.PLACE_DETAIL,
                arguments = listOf(navArgument("id") { type = NavType.LongType })
            ) { entry ->
                val id = entry.arguments?.getLong("id") ?: 0L
                // Jumps opened from a place use the jump-detail route without the share flag, so
                // they start out of share mode.
                PlaceDetailScreen(
                    placeId = id,
                    settings = settings,
                    onBack = { controller.popBackStack() },
                    onShowOnMap = { controller.navigate(Routes.MAP) },
                    onOpenJump = { jumpId -> controller.navigate(Routes.jumpDetail(jumpId)) },
                )
            }
            // currentRoute is read once from the controller during composition, not as observed
            // state, so it reflects whichever entry was on top when this screen composed.
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    onOpenPlaces = { controller.navigate(Routes.PLACES) },
                    onOpenGear = { controller.navigate(Routes.GEAR) },
                    onOpenAbout = { controller.navigate(Routes.ABOUT) },
                    currentRoute = controller.currentBackStackEntry?.destination?.route,
                )
            }
            // About takes only a back action, which pops it off the stack.
            composable(Routes.ABOUT) {
                AboutScreen(onBack = { controller.popBackStack() })
            }
        }
    }
}
