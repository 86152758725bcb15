/*
 * Wraps a TodayViewModel as a no-argument callback that calls refresh.
 */
package com.peldafen.sora.ui.today

// Reference to TodayViewModel.refresh.
internal class TodayScreenRefreshSecond(private val receiver: TodayViewModel) : () -> Unit {
    override operator fun invoke() = receiver.refresh()
}
