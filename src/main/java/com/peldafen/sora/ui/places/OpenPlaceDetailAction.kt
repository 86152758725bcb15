/*
 * Binds one placemark to a detail callback and passes only the placemark's id when invoked.
 */
package com.peldafen.sora.ui.places

import com.peldafen.sora.core.places.PlacemarkEntity

internal class OpenPlaceDetailAction(
    private val onOpenDetail: (Long) -> Unit,
    private val p: PlacemarkEntity,
) : () -> Unit {
    override fun invoke() = onOpenDetail(p.id)
}
