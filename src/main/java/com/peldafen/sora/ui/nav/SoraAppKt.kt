/*
 * Builds the app's navigation graph. registerRoutes adds each destination to a NavGraphBuilder,
 * pairing a route template and its typed arguments with a composable that reads those arguments
 * from the NavBackStackEntry and passes them to a screen. The destinations registered here share
 * one Settings and one NavHostController, and the screens shown get lambdas that navigate forward,
 * pop back or return to the map rather than the controller itself. Numeric ids travel as Long
 * arguments with a -1 default, which some route composables turn into null. LogHome is a
 * standalone screen that switches between the jump log and the track library with saveable state.
 */
package com.peldafen.sora.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.compass.CompassScreen
import com.peldafen.sora.ui.gear.GearScreen
import com.peldafen.sora.ui.gear.RigDetailScreen
import com.peldafen.sora.ui.log.CompareScreen
import com.peldafen.sora.ui.log.Jump3DScreen
import com.peldafen.sora.ui.log.JumpDetailScreen
import com.peldafen.sora.ui.log.LogScreen
import com.peldafen.sora.ui.places.PlaceDetailScreen
import com.peldafen.sora.ui.plan.Route3DScreen
import com.peldafen.sora.ui.plan.RouteDetailScreen
import com.peldafen.sora.ui.profile.ProfileScreen
import com.peldafen.sora.ui.profile.RankingsScreen
import com.peldafen.sora.ui.today.TodayScreen
import com.peldafen.sora.ui.tracks.TracksScreen

// Registers every navigation destination of the app with its route arguments.
internal fun NavGraphBuilder.registerRoutes(settings: Settings, controller: NavHostController) {

    // Each of the four callbacks is remembered with the controller as key, so the same lambda
    // instances are reused across recompositions and rebuilt only if the controller changes.
    composable("today") {
        val openSettings = remember(controller) { { controller.navigate("settings") } }
        val openDropzones = remember(controller) { { controller.navigate("dropzones") } }
        // Layer and edit requests go through navigateTab with a map route from Routes, unlike the
        // plain navigate calls for settings and dropzones above.
        val openMapLayer = remember(controller) { { layer: String -> navigateTab(controller, Routes.map(layer)) } }
        val openMapEdit = remember(controller) { { navigateTab(controller, Routes.map(edit = true)) } }
        TodayScreen(settings, openSettings, openDropzones, openMapLayer, openMapEdit)
    }
    // Both map arguments are optional query parameters, so a bare "map" route still matches with
    // layer "" and edit false. This pattern string is repeated literally in the popBackStack calls
    // below and must stay identical for those pops to find the map entry.
    composable(
        "map?layer={layer}&edit={edit}",
        arguments = listOf(
            navArgument("layer") {
                type = NavType.StringType
                defaultValue = ""
            },
            navArgument("edit") {
                type = NavType.BoolType
                defaultValue = false
            }
        )
    ) { entry ->
        MapEntry(settings, controller, this, entry)
    }
    // A plain "jump" route is a different destination from "jump/{id}" below, because navigation
    // matches the whole pattern.
    composable("jump") { entry ->
        JumpEntry(settings, controller, this, entry)
    }
    composable("log") { entry ->
        HomeEntry(settings, controller, this, entry)
    }
    // ids is a single string argument holding comma-separated jump ids, which CompareRoute parses.
    composable(
        "compare/{ids}",
        arguments = listOf(navArgument("ids") { stringArgument(this) })
    ) { entry ->
        CompareRoute(settings, controller, this, entry)
    }
    composable("profile") { entry ->
        ProfileRoute(settings, controller, this, entry)
    }
    composable("rankings") { entry ->
        RankingsRoute(settings, controller, this, entry)
    }
    composable("tracks") { entry ->
        TracksRoute(settings, controller, this, entry)
    }
    // The id is an optional query parameter here, so opening "plan" without one yields the -1
    // default set by idArgument.
    composable(
        "plan?id={id}",
        arguments = listOf(navArgument("id") { idArgument() })
    ) { entry ->
        RouteDetailRoute(settings, controller, this, entry)
    }
    composable(
        "plan3d?id={id}",
        arguments = listOf(navArgument("id") { idArgument() })
    ) { entry ->
        plan3dScreen(settings, controller, this, entry)
    }
    composable("compass") { entry ->
        compassScreen(settings, controller, this, entry)
    }
    composable("gear") { entry ->
        gearScreen(settings, controller, this, entry)
    }
    // id is a required path segment while share is an optional query flag, so "jump/5" opens the
    // detail with openShare false and "jump/5?share=true" with it true.
    composable(
        "jump/{id}?share={share}",
        arguments = listOf(
            navArgument("id") { idArgument() },
            navArgument("share") { jumpShareArgument(this) }
        )
    ) { entry ->
        jumpShareScreen(settings, controller, this, entry)
    }
    composable(
        "jump3d/{id}",
        arguments = listOf(navArgument("id") { idArgument() })
    ) { entry ->
        jump3dScreen(settings, controller, this, entry)
    }
    composable(
        "rig/{id}",
        arguments = listOf(navArgument("id") { idArgument() })
    ) { entry ->
        rigScreen(settings, controller, this, entry)
    }
    composable(
        "place/{id}",
        arguments = listOf(navArgument("id") { idArgument() })
    ) { entry ->
        placeScreen(settings, controller, this, entry)
    }
    // The remaining destinations are added by helper extensions on the same builder.
    settingsRoute(settings, controller)
    sectionRoute(controller, settings)
    accountRoute(controller)
    dropZonesRoute(controller)
    aboutRoute(controller)
}

// Destination contents for the compare, profile, rankings, tracks and route
// detail screens, plus the argument builder for a long id.
@Composable
fun CompareRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing argument bundle or key falls back to an empty string.
    val idsParam = entry.arguments?.getString("ids").orEmpty()
    // Parts that are not valid longs are dropped: "12,abc,7" gives [12, 7], and an empty string
    // splits into one empty part, giving an empty list.
    val ids = idsParam.split(',').mapNotNull { it.toLongOrNull() }
    CompareScreen(ids, settings, {controller.popBackStack()}, {id -> controller.navigate(Routes.jumpDetail(id))})
}

@Composable
fun ProfileRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Profile can push the jump detail, rankings or account, and its back callback pops to
    // wherever profile was opened from.
    ProfileScreen(settings, {controller.popBackStack()}, {id -> controller.navigate(Routes.jumpDetail(id))}, {controller.navigate("rankings")}, {controller.navigate("account")})
}

@Composable
fun RankingsRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    RankingsScreen(settings, {controller.popBackStack()})
}

// The map callback returns to the map if it is on the back stack, otherwise opens it as a tab.
@Composable
fun TracksRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // popBackStack with the map pattern and inclusive false pops down to an existing map entry,
    // keeps it and returns true; only when no map entry is on the stack does the callback fall
    // back to navigateTab. The last callback just pops this screen.
    TracksScreen(settings, {id -> controller.navigate(Routes.placeDetail(id))}, {if (!controller.popBackStack("map?layer={layer}&edit={edit}", false)) navigateTab(controller, Routes.map())}, {controller.popBackStack()})
}

@Composable
fun RouteDetailRoute(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Values of zero or below, including the -1 default, become null, so "plan" without an id
    // reaches the screen with no route id.
    val routeId = entry.arguments?.getLong("id")?.takeIf { it > 0 }
    // Selecting a route opens its 3D view through routeDetailSelect, and the map callback uses the
    // same pop-or-open rule as TracksRoute.
    RouteDetailScreen(routeId, settings, {controller.popBackStack()}, {if (!controller.popBackStack("map?layer={layer}&edit={edit}", false)) navigateTab(controller, Routes.map())}, {id -> routeDetailSelect(controller, id)})
}

/**
 * Used by every id argument in this graph: a Long whose -1 default lets a screen tell a missing id
 * apart from a real positive one.
 */
private fun NavArgumentBuilder.idArgument() {
    type = NavType.LongType
    defaultValue = -1L
}

// Log home: a segmented log/tracks switch with the profile button, above the selected screen.
@Composable
internal fun LogHome(
    settings: Settings,
    onOpenJump: (Long) -> Unit,
    onOpenTrack: (Long) -> Unit,
    onOpenMap: () -> Unit,
    onOpenProfile: () -> Unit,
    onCompare: (List<Long>) -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and recreation; the
    // initial false means the jump log is shown first.
    val tracksShown = rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Collected as Compose state, so the avatar recomposes whenever the account source emits.
    val account = ctx.appContainer.account.account.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Toggle row: jumps / tracks switch plus the profile button.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the segmented row the width left after the spacer and the fixed 44
            // dp profile button.
            SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
                // The tabs receive the same state object that the Box below reads, so a tab change
                // swaps the content.
                logHomeTabs(tracksShown)
            }
            Spacer(Modifier.size(10.dp))
            IconButton(onOpenProfile, Modifier.size(44.dp)) {
                logHomeAvatar(settings, account)
            }
        }
        // The content box takes all the height below the toggle row.
        Box(Modifier.weight(1f)) {
            // Only one of the two screens is composed at a time, so switching tabs removes the
            // other from composition.
            if (tracksShown.value) TracksScreen(settings, onOpenTrack, onOpenMap)
            else LogScreen(settings, onOpenJump, onCompare, onOpenProfile)
        }
    }
}

/** Opens the 3D view of the saved route with this id. */
private fun routeDetailSelect(controller: NavHostController, id: Long) {
    controller.navigate(Routes.plan3d(id))
}

// Declares the jump detail's share flag, off unless the route sets it.
private fun jumpShareArgument(builder: NavArgumentBuilder) {
    // Takes the builder as a parameter, so it is called with this inside navArgument; a route
    // without ?share= yields false.
    builder.type = NavType.BoolType
    builder.defaultValue = false
}

// Destination contents for the 3D route, compass, gear, jump detail, 3D jump, rig detail and place
// detail screens.
@Composable
private fun plan3dScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // -1 (no id) and an absent key both become null: the live draft is shown.
    val routeId = entry.arguments?.getLong("id")?.takeIf { it > 0 }
    Route3DScreen(routeId, settings, onBack = { controller.popBackStack() })
}

@Composable
private fun compassScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    CompassScreen(settings, onBack = { controller.popBackStack() })
}

@Composable
private fun gearScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Opening a rig pushes rig/{id} on top of the gear screen.
    GearScreen(settings, onOpenRig = { id -> controller.navigate(Routes.rigDetail(id)) })
}

@Composable
private fun jumpShareScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The 0L fallback is used only when the entry has no argument bundle at all.
    val jumpId = entry.arguments?.getLong("id") ?: 0L
    val openShare = entry.arguments?.getBoolean("share") ?: false
    // The 3D callback reuses the id read here, so the 3D view opens for the same jump as the
    // detail.
    JumpDetailScreen(
        jumpId = jumpId,
        settings = settings,
        onBack = { controller.popBackStack() },
        openShare = openShare,
        onOpen3d = { controller.navigate(Routes.jump3d(jumpId)) },
    )
}

@Composable
private fun jump3dScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // As in the jump detail, 0 is used only when the entry carries no argument bundle.
    Jump3DScreen(entry.arguments?.getLong("id") ?: 0L, settings, onBack = { controller.popBackStack() })
}

@Composable
private fun rigScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    RigDetailScreen(entry.arguments?.getLong("id") ?: 0L, settings, onBack = { controller.popBackStack() })
}

@Composable
private fun placeScreen(settings: Settings, controller: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The detail is reachable from both the map and the track library; "show on map" returns to
    // the map.
    PlaceDetailScreen(
        placeId = entry.arguments?.getLong("id") ?: 0L,
        settings = settings,
        onBack = { controller.popBackStack() },
        onShowOnMap = { backToMap(controller) },
        onOpenPlan = { openPlan(controller, it) },
    )
}
