package com.peldafen.sora.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation tab: route, target route, label and icon. */
internal data class Tab(val route: String, val navRoute: String, val label: String, val icon: ImageVector)
