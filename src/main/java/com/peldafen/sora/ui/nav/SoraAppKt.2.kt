package com.peldafen.sora.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.log.CompareScreen
import com.peldafen.sora.ui.plan.RouteDetailScreen
import com.peldafen.sora.ui.profile.ProfileScreen
import com.peldafen.sora.ui.profile.RankingsScreen
import com.peldafen.sora.ui.tracks.TracksScreen

// Destination contents for the compare, profile, rankings, tracks and route
// detail screens, plus the argument builder for a long id.
@Composable
fun CompareRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val idsParam = entry.arguments?.getString("ids").orEmpty()
    // Empty or non-numeric pieces are dropped, so "3,x,7" gives [3, 7] and an empty parameter
    // gives an empty list.
    val ids = idsParam.split(',').mapNotNull { it.toLongOrNull() }
    CompareScreen(ids, settings, {controller.popBackStack()}, {id -> controller.navigate(Routes.jumpDetail(id))})
}

@Composable
fun ProfileRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ProfileScreen(settings, {controller.popBackStack()}, {id -> controller.navigate(Routes.jumpDetail(id))}, {controller.navigate("rankings")}, {controller.navigate("account")})
}

@Composable
fun RankingsRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    RankingsScreen(settings, {controller.popBackStack()})
}

// The map callback returns to the map if it is on the back stack, otherwise opens it as a tab.
@Composable
fun TracksRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The pattern must match the map's registered route template exactly. Popping non-inclusively
    // leaves the map on top, and a false result means it is not on the stack.
    TracksScreen(settings, {id -> controller.navigate(Routes.placeDetail(id))}, {if (!controller.popBackStack("map?layer={layer}&edit={edit}", false)) controller.navigateTab(Routes.map())}, {controller.popBackStack()})
}

@Composable
fun RouteDetailRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing id falls back to -1 from idArgument, and Bundle.getLong gives 0 for an absent key,
    // so any value of 0 or below becomes null.
    val routeId = entry.arguments?.getLong("id")?.takeIf { it > 0 }
    RouteDetailScreen(routeId, settings, {controller.popBackStack()}, {if (!controller.popBackStack("map?layer={layer}&edit={edit}", false)) controller.navigateTab(Routes.map())}, {id -> routeDetailSelect(controller, id)})
}

private fun NavArgumentBuilder.idArgument() {
    type = NavType.LongType
    // -1 marks "no id", since real ids are positive.
    defaultValue = -1L
}
