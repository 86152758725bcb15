/*
 * Adapts a TodayViewModel into a no-argument callback that triggers refresh.
 */
package com.peldafen.sora.ui.today

// Reference to TodayViewModel.refresh.
internal class TodayScreenRefreshFirst(private val receiver: TodayViewModel) : () -> Unit {
    override operator fun invoke() = receiver.refresh()
}
