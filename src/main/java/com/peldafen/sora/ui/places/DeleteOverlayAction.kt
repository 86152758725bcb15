/*
 * Binds one overlay to the view model's delete call as a no-argument callback.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.ImageOverlayEntity

internal class DeleteOverlayAction(
    private val vm: PlacesViewModel,
    private val o: ImageOverlayEntity,
) : () -> Unit {
    override fun invoke() {
        vm.deleteOverlay(o)
    }
}
