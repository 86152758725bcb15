/*
 * Binds one overlay to the view model's opacity setter and forwards each opacity value it
 * receives.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.ImageOverlayEntity

internal class OverlayOpacityAction(
    private val vm: PlacesViewModel,
    private val o: ImageOverlayEntity,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        vm.setOverlayOpacity(o, it)
    }
}
