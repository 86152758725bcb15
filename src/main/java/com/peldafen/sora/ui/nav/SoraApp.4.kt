package com.peldafen.sora.ui.nav

import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.peldafen.sora.ui.account.AccountScreen
import com.peldafen.sora.ui.settings.AboutScreen
import com.peldafen.sora.ui.settings.DropZonesScreen
import com.peldafen.sora.ui.settings.SettingsScreen
import com.peldafen.sora.ui.settings.SettingsSection
import com.peldafen.sora.ui.settings.SettingsSectionScreen

/** Returns to the map on the back stack, or opens the map tab if none is there. */
private fun backToMap(
    controller: androidx.navigation.NavHostController,
) {
    // The pattern must match the map route as registered, placeholders included. With inclusive =
    // false the map entry stays on top, and a false return means no map entry is on the stack.
    if (!controller.popBackStack("map?layer={layer}&edit={edit}", inclusive = false)) {
        navigateTab(controller, Routes.map())
    }
}

/** Opens the flight plan with the given id. */
private fun openPlan(
    controller: androidx.navigation.NavHostController,
    id: Long,
) {
    controller.navigate(Routes.plan(id))
}

private fun NavGraphBuilder.settingsRoute(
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
private fun NavGraphBuilder.sectionRoute(
    controller: androidx.navigation.NavHostController,
    settings: com.peldafen.sora.core.data.Settings,
) = composable(
    route = Routes.SETTINGS_SECTION,
    arguments = listOf(navArgument("section") { type = NavType.StringType }),
) { entry ->
    val section = SettingsSection.of(entry.arguments?.getString("section"))
    if (section == null) {
        // Popping happens in an effect rather than during composition, since composition must not
        // change the back stack. The Unit key runs it once while this entry is shown.
        LaunchedEffect(Unit) { controller.popBackStack() }
    } else {
        SettingsSectionScreen(
            section = section,
            settings = settings,
            onBack = controller::popBackStack,
        )
    }
}

private fun NavGraphBuilder.accountRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.ACCOUNT) {
    AccountScreen(onBack = controller::popBackStack)
}

private fun NavGraphBuilder.dropZonesRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.DROPZONES) {
    DropZonesScreen(
        onBack = controller::popBackStack,
        onOpenMap = { navigateTab(controller, Routes.map(edit = true)) },
    )
}

private fun NavGraphBuilder.aboutRoute(
    controller: androidx.navigation.NavHostController,
) = composable(Routes.ABOUT) {
    AboutScreen(onBack = controller::popBackStack)
}
