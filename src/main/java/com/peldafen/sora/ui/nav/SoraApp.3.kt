package com.peldafen.sora.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.jump.JumpScreen
import com.peldafen.sora.ui.map.MapScreen

@Composable
private fun MapEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing arguments bundle or "layer" key becomes an empty string, never null, so MapScreen
    // always gets a String key.
    val layerArg = entry.arguments?.getString("layer").orEmpty()
    // Edit mode is off when the bundle is absent, and Bundle.getBoolean also gives false for a
    // missing key.
    val editArg = entry.arguments?.getBoolean("edit") ?: false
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

@Composable
private fun JumpEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Live and compass both open the map through navigateTab, live with edit mode on. Jump details
    // and exit logging are pushed with navigate.
    JumpScreen(
        settings = settings,
        onJumpClick = { controller.navigate(Routes.jumpDetail(it)) },
        onLiveClick = {
            navigateTab(controller, Routes.map(editMode = true))
        },
        onCompassClick = { navigateTab(controller, Routes.map()) },
        onExitLogClick = { controller.navigate(Routes.jumpDetail(it, addExit = true)) },
    )
}

@Composable
private fun HomeEntry(
    settings: Settings,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    LogHome(
        settings = settings,
        onPlaceClick = { controller.navigate(Routes.jumpDetail(it)) },
        onJumpClick = { controller.navigate(Routes.placeDetail(it)) },
        onMapClick = { navigateTab(controller, Routes.map()) },
        onProfileClick = { controller.navigate("profile") },
        onCompareClick = { ids -> controller.navigate(Routes.compare(ids)) },
    )
}

// Declares a navigation argument as a string.
private fun stringArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.StringType
}
