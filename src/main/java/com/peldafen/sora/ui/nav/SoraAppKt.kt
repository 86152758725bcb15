package com.peldafen.sora.ui.nav

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.today.TodayScreen

// Registers every navigation destination of the app with its route arguments.
internal fun NavGraphBuilder.registerRoutes(settings: Settings, controller: NavHostController) {

    composable("today") {
        // Each callback is wrapped in remember keyed on the controller, so TodayScreen gets the
        // same lambda instances on every recomposition; a new controller rebuilds them.
        val openSettings = remember(controller) { { controller.navigate("settings") } }
        val openDropzones = remember(controller) { { controller.navigate("dropzones") } }
        // Map links go through navigateTab instead of controller.navigate, unlike the settings and
        // dropzones callbacks.
        val openMapLayer = remember(controller) { { layer: String -> navigateTab(controller, Routes.map(layer)) } }
        val openMapEdit = remember(controller) { { navigateTab(controller, Routes.map(edit = true)) } }
        TodayScreen(settings, openSettings, openDropzones, openMapLayer, openMapEdit)
    }
    // Both arguments are query parameters with defaults, so a bare "map" route still matches:
    // layer then reads as an empty string and edit as false.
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
        mapScreen(settings, controller, this, entry)
    }
    composable("jump") { entry ->
        jumpScreen(settings, controller, this, entry)
    }
    composable("log") { entry ->
        logScreen(settings, controller, this, entry)
    }
    composable(
        "compare/{ids}",
        arguments = listOf(navArgument("ids") { idsArgument(this) })
    ) { entry ->
        compareScreen(settings, controller, this, entry)
    }
    composable("profile") { entry ->
        profileScreen(settings, controller, this, entry)
    }
    composable("rankings") { entry ->
        rankingsScreen(settings, controller, this, entry)
    }
    composable("tracks") { entry ->
        tracksScreen(settings, controller, this, entry)
    }
    composable(
        "plan?id={id}",
        arguments = listOf(navArgument("id") { planIdArgument(this) })
    ) { entry ->
        planScreen(settings, controller, this, entry)
    }
    composable(
        "plan3d?id={id}",
        arguments = listOf(navArgument("id") { plan3dIdArgument(this) })
    ) { entry ->
        plan3dScreen(settings, controller, this, entry)
    }
    composable("compass") { entry ->
        compassScreen(settings, controller, this, entry)
    }
    composable("gear") { entry ->
        gearScreen(settings, controller, this, entry)
    }
    // This route needs an id path segment, so it does not clash with the plain "jump" destination
    // above; "jump" alone resolves there.
    composable(
        "jump/{id}?share={share}",
        arguments = listOf(
            navArgument("id") { jumpIdArgument(this) },
            navArgument("share") { jumpShareArgument(this) }
        )
    ) { entry ->
        jumpShareScreen(settings, controller, this, entry)
    }
    composable(
        "jump3d/{id}",
        arguments = listOf(navArgument("id") { jump3dIdArgument(this) })
    ) { entry ->
        jump3dScreen(settings, controller, this, entry)
    }
    composable(
        "rig/{id}",
        arguments = listOf(navArgument("id") { rigIdArgument(this) })
    ) { entry ->
        rigScreen(settings, controller, this, entry)
    }
    composable(
        "place/{id}",
        arguments = listOf(navArgument("id") { placeIdArgument(this) })
    ) { entry ->
        placeScreen(settings, controller, this, entry)
    }
    composable("settings") { entry ->
        settingsScreen(settings, controller, this, entry)
    }
    // Same split as for jump: "settings" opens the main settings screen, while
    // "settings/<section>" opens a single section.
    composable(
        "settings/{section}",
        arguments = listOf(navArgument("section") { settingsSectionArgument(this) })
    ) { entry ->
        settingsSectionScreen(controller, settings, this, entry)
    }
    composable("account") { entry ->
        accountScreen(controller, this, entry)
    }
    composable("dropzones") { entry ->
        dropzonesScreen(controller, this, entry)
    }
    composable("about") { entry ->
        aboutScreen(controller, this, entry)
    }
}
