/*
 * Builds the app shell: a Scaffold whose bottom bar stacks a location guard, an optional
 * track-recording pill and the tab row, with a NavHost filling the padded content area. The
 * current back-stack entry's route pattern drives which tab is selected, whether the tab row shows
 * and whether the pill hides. Jump-session, recorder and pending-badge state are collected from
 * the app container. Session changes can force the jump tab, and pending badges show a celebration
 * until they are cleared. Screens reach each other through small entry composables and
 * NavGraphBuilder extensions. Tab switches go through navigateTab, and detail screens are pushed
 * with navigate.
 */
package com.peldafen.sora.ui.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.calc.BadgeState
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.ui.account.AccountScreen
import com.peldafen.sora.ui.components.ProfileAvatar
import com.peldafen.sora.ui.jump.JumpScreen
import com.peldafen.sora.ui.map.MapScreen
import com.peldafen.sora.ui.profile.BadgeCelebration
import com.peldafen.sora.ui.settings.AboutScreen
import com.peldafen.sora.ui.settings.DropZonesScreen
import com.peldafen.sora.ui.settings.SettingsScreen
import com.peldafen.sora.ui.settings.SettingsSection
import com.peldafen.sora.ui.settings.SettingsSectionScreen

/**
 * The first string is compared with the destination's registered route pattern, and the second is
 * what gets navigated to. For the map they differ: the pattern "map?layer={layer}&edit={edit}" is
 * matched, while the concrete Routes.map() is opened.
 */
private val tabs = listOf(
    Tab("today", "today", "Today", Icons.Filled.WbSunny),
    Tab("map?layer={layer}&edit={edit}", Routes.map(), "Map", Icons.Filled.Map),
    Tab("jump", "jump", "Jump", Icons.Filled.Paragliding),
    Tab("log", "log", "Log", Icons.AutoMirrored.Filled.MenuBook),
    Tab("gear", "gear", "Gear", Icons.Filled.Backpack),
)

/**
 * Collects three state flows from the app container, so changes in the jump session, the recorder
 * or the pending badges recompose this shell.
 */
@Composable
fun SoraApp(settings: Settings) {
    val controller = rememberNavController()
    val entry by controller.currentBackStackEntryAsState()
    // This is the pattern the destination was registered with, not the filled-in URL. It is null
    // until the controller has a current entry, which leaves showTabs false on that first frame.
    val route = entry?.destination?.route
    val context = androidx.compose.ui.platform.LocalContext.current
    val liveJump by context.appContainer.jumpSession.state.collectAsState()
    val recorder by context.appContainer.recorder.state.collectAsState()
    val pendingBadges by context.appContainer.profile.pendingBadges.collectAsState()
    // While a live jump session is running outside the ground phase and the jump screen
    // isn't showing, switch to it. Only reacts to session changes, never locks navigation.
    LaunchedEffect(liveJump.active, liveJump.phase) {
        // The route check reads the value captured in the composition that launched this effect,
        // and "jump" works as a literal because the jump tab's pattern has no arguments.
        if (liveJump.active && liveJump.phase != JumpPhase.GROUND && route != "jump") {
            // Switching with navigateTab rather than navigate saves the current tab's stack, so
            // the user can come back to it after the jump.
            navigateTab(controller, "jump")
        }
    }
    // An exact match is needed, so detail routes such as "profile" or "tracks" hide the tab row.
    // The map matches through its full pattern string, whatever layer or edit values were used.
    val showTabs = tabs.any { it.route == route }
    Scaffold(
        bottomBar = {
            Column {
                // Location guard comes first, above the recording pill and the tabs.
                com.peldafen.sora.ui.components.LocationGuard()
                // The recording pill sits above the nav bar, except on the map screen.
                if (recorder.recording && route != "map?layer={layer}&edit={edit}") {
                    // The pill's controls call TrackRecorderService helpers with the composition's
                    // context. Its state comes only from the collected recorder flow.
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
                if (showTabs) {
                    // Tab row only on the top-level tab routes.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        tonalElevation = 0.dp,
                    ) {
                        tabs.forEach { tab ->
                            val selected = route == tab.route
                            // A tab is selected only when its pattern equals the current route.
                            // While a pushed detail screen is showing, no tab is selected, and the
                            // row is hidden anyway.
                            NavigationBarItem(
                                selected = selected,
                                onClick = { navigateTab(controller, tab.navRoute) },
                                icon = {
                                    // Only "Jump" lights up with a dot: a live session is running.
                                    val showBadge = tab.route == "jump" && liveJump.active
                                    androidx.compose.foundation.layout.Box {
                                        androidx.compose.material3.Icon(
                                            tab.icon, contentDescription = tab.label)
                                        if (showBadge) {
                                            // A 9 dp circle anchored at the icon's top-end corner,
                                            // shifted 5 dp right and 3 dp up. It shows for any
                                            // active session, whatever the phase.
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
        SoraAppContent(context, controller, settings, pendingBadges, padding)
    }
}

@Composable
private fun SoraAppContent(
    context: Context,
    navController: NavHostController,
    settings: Settings,
    pendingBadges: List<BadgeState>,
    padding: PaddingValues
) {
    // The celebration shows whenever the pending list is non-empty. Both callbacks write an empty
    // list back to the same state the shell collects, so the next recomposition removes it.
    val activeBadges = pendingBadges
    if (activeBadges.isNotEmpty()) {
        // On "see all" the list is cleared before navigating to "profile", so the overlay is
        // already gone when the profile screen appears.
        BadgeCelebration(
            badges = activeBadges,
            onSeeAll = {
                context.appContainer.profile.pendingBadges.value = emptyList()
                navController.navigate("profile")
            },
            onDismiss = { context.appContainer.profile.pendingBadges.value = emptyList() }
        )
    }
    // The Scaffold padding keeps content clear of the bottom bar, whose height changes as the pill
    // and the tab row come and go. "today" is also the destination navigateTab pops up to.
    NavHost(
        navController = navController,
        startDestination = "today",
        modifier = Modifier.padding(padding)
    ) {
        // The graph is built with the same settings and controller that the shell holds, so every
        // screen's callbacks drive this one controller.
        registerRoutes(settings, navController)
    }
}

@Composable
internal fun MapEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing layer argument becomes an empty string, and missing arguments make edit fall back
    // to false.
    val layerArg = entry.arguments?.getString("layer").orEmpty()
    val editArg = entry.arguments?.getBoolean("edit") ?: false
    // Detail screens are pushed on top of the map, so back returns here.
    MapScreen(
        settings = settings,
        initialLayerKey = layerArg,
        initialEditMode = editArg,
        onPlaceClick = { controller.navigate(Routes.placeDetail(it)) },
        onLiveClick = { controller.navigate("tracks") },
        onCompassClick = { controller.navigate("compass") },
        onRouteClick = { controller.navigate(Routes.plan()) },
        onPlanner3dClick = { controller.navigate(Routes.plan3d()) },
    )
}

/**
 * The scope and entry parameters are not read, since JumpScreen takes no route arguments.
 */
@Composable
internal fun JumpEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // DZ setup and the map button both open the map through navigateTab, DZ setup with edit mode
    // on. Log entries and shared jumps are pushed with navigate.
    JumpScreen(
        settings = settings,
        onOpenLogEntry = { controller.navigate(Routes.jumpDetail(it)) },
        onSetupDz = {
            navigateTab(controller, Routes.map(edit = true))
        },
        onOpenMap = { navigateTab(controller, Routes.map()) },
        onShareJump = { controller.navigate(Routes.jumpDetail(it, share = true)) },
    )
}

@Composable
internal fun HomeEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Jump and track items push detail routes, a track opening the place-detail route. The map
    // uses navigateTab so that it switches tabs instead of stacking a second map.
    LogHome(
        settings = settings,
        onOpenJump = { controller.navigate(Routes.jumpDetail(it)) },
        onOpenTrack = { controller.navigate(Routes.placeDetail(it)) },
        onOpenMap = { navigateTab(controller, Routes.map()) },
        onOpenProfile = { controller.navigate("profile") },
        onCompare = { ids -> controller.navigate(Routes.compare(ids)) },
    )
}

// Declares a navigation argument as a string.
internal fun stringArgument(builder: NavArgumentBuilder) {
    // Only the type is set here; nullability and default value are left as the builder has them.
    builder.type = NavType.StringType
}

/** Returns to the map on the back stack, or opens the map tab if none is there. */
internal fun backToMap(
    controller: androidx.navigation.NavHostController,
) {
    // popBackStack returns false when no entry with that exact map pattern is on the stack.
    // Non-inclusive popping keeps the found map entry, with its original arguments, on top.
    if (!controller.popBackStack("map?layer={layer}&edit={edit}", inclusive = false)) {
        navigateTab(controller, Routes.map())
    }
}

/** Opens the flight plan with the given id. */
internal fun openPlan(
    controller: androidx.navigation.NavHostController,
    id: Long,
) {
    // Pushed with navigate, so the plan sits above the current screen and back returns to it.
    controller.navigate(Routes.plan(id))
}

/**
 * Back pops this screen, and each section is opened by its id through Routes.settingsSection.
 */
internal fun NavGraphBuilder.settingsRoute(
    settings: com.peldafen.sora.core.data.Settings,
    controller: androidx.navigation.NavHostController,
) = composable(Routes.SETTINGS) {
    SettingsScreen(
        settings = settings,
        onBack = controller::popBackStack,
        onOpenSection = { controller.navigate(Routes.settingsSection(it.id)) },
        onOpenAccount = { controller.navigate("account") },
        onOpenDropZones = { controller.navigate("dropzones") },
        onOpenAbout = { controller.navigate("about") },
        onOpenProfile = { controller.navigate("profile") },
    )
}

/** One settings section page. An unknown section id pops back. */
internal fun NavGraphBuilder.sectionRoute(
    controller: androidx.navigation.NavHostController,
    settings: com.peldafen.sora.core.data.Settings,
) = composable(
    route = Routes.SETTINGS_SECTION,
    arguments = listOf(navArgument("section") { type = NavType.StringType }),
) { entry ->
    val section = SettingsSection.of(entry.arguments?.getString("section"))
    // An id that SettingsSection.of cannot resolve gives null. The pop runs inside
    // LaunchedEffect(Unit) so it happens once, after composition, rather than on every
    // recomposition.
    if (section == null) {
        LaunchedEffect(Unit) { controller.popBackStack() }
    } else {
        SettingsSectionScreen(
            section = section,
            settings = settings,
            onBack = controller::popBackStack,
        )
    }
}

internal fun NavGraphBuilder.accountRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.ACCOUNT) {
    // Its only exit is popping back to whatever pushed it.
    AccountScreen(onBack = controller::popBackStack)
}

internal fun NavGraphBuilder.dropZonesRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.DROP_ZONES) {
    // "Edit on map" leaves the settings stack through navigateTab, switching to the map tab in
    // edit mode.
    DropZonesScreen(
        onBack = controller::popBackStack,
        onEditOnMap = { navigateTab(controller, Routes.map(edit = true)) },
    )
}

internal fun NavGraphBuilder.aboutRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.ABOUT) {
    AboutScreen(onBack = controller::popBackStack)
}

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.logHomeTabs(
    showTracks: MutableState<Boolean>,
) {
    // Index 1 is "Tracks", so the boolean is true exactly when the Tracks button is selected. For
    // example, with showTracks false only "Jumps" is selected, since false == (0 == 1).
    listOf("Jumps", "Tracks").forEachIndexed { i, label ->
        val selected = showTracks.value == (i == 1)
        // The click lambda is remembered per state object and index, so the same instance is
        // reused across recompositions.
        val onClick = remember(showTracks, i) { { showTracks.value = i == 1 } }
        // itemShape with count 2 gives the first and second buttons the matching outer corners of
        // a two-item row.
        SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index = i, count = 2),
        ) { Text(label) }
    }
}

@Composable
internal fun logHomeAvatar(settings: Settings, account: State<Account?>) {
    // Reading account.value here subscribes this composable, so the avatar recomposes when the
    // account changes. A null account passes a null user.
    ProfileAvatar(user = account.value?.user, localName = settings.profileName, size = 40.dp)
}

/**
 * Every tab switch pops back to the graph's start destination, saving the popped entries' state.
 * launchSingleTop then avoids stacking a duplicate of a destination that is already on top.
 */
internal fun navigateTab(controller: NavHostController, route: String) {
    controller.navigate(route) {
        // For example, going from Log to Today and back restores Log's saved stack, because its
        // route does not start with "map".
        popUpTo(controller.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        // Map routes always start fresh instead of restoring saved state.
        restoreState = !route.startsWith("map")
    }
}
