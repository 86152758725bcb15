package com.peldafen.sora.ui.gear

/**
 * Click handler for a rig row: opens the rig behind [summary].
 */
internal class OpenRigClick(
    private val onOpenRig: (Long) -> Unit,
    private val summary: RigSummary,
) : () -> Unit {
    /**
     * Passes only the rig id; the callback never receives the summary itself.
     */
    override fun invoke() {
        onOpenRig(summary.rig.id)
    }
}
