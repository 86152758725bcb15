package com.peldafen.sora.ui.map

/** Refreshes the hazards of the given map view model. */
internal class RefreshHazardsFunction(
    private val receiver: MapViewModel,
) : () -> Unit {
    /**
     * Wraps refreshHazards so it can be passed as a plain () -> Unit.
     */
    override fun invoke() = receiver.refreshHazards()
}
