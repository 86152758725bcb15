/*
 * Binds one overlay to the view model's toggle call as a no-argument callback.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.ImageOverlayEntity

internal class ToggleOverlayAction(
    private val vm: PlacesViewModel,
    private val o: ImageOverlayEntity,
) : () -> Unit {
    override fun invoke() {
        vm.toggleOverlay(o)
    }
}
