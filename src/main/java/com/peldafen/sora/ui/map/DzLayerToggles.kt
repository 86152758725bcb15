package com.peldafen.sora.ui.map

/** Which DZ map layers are switched on. */
data class DzLayerToggles(
    val radar: Boolean = false,
    val ir: Boolean = false,
    val wind: Boolean = true,
    val track: Boolean = false,
    val pattern: Boolean = true,
    val spot: Boolean = false,
    val hazards: Boolean = true,
)
