package com.peldafen.sora.ui.nav

import androidx.navigation.NavHostController

/** Pops the current screen off the back stack. */
suspend fun popBack(nav: NavHostController) { nav.popBackStack() }
