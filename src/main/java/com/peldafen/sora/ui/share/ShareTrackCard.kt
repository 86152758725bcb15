/*
 * Builds a track card for one placemark id, returning null when the places store has no entry for
 * it.
 */
package com.peldafen.sora.ui.share

import androidx.compose.runtime.State

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.ActivityCard
import com.peldafen.sora.core.share.ActivityCards

/** Loads the placemark and builds its track card, or null when it isn't found. */
internal class ShareTrackCard(
    private val container: AppContainer,
    private val placemarkId: Long,
    private val settings: Settings,
    private val account: State<Account?>,
) : suspend () -> ActivityCard? {
    override suspend operator fun invoke(): ActivityCard? {
        val track = container.places.get(placemarkId) ?: return null
        // The card uses the configured units. The account is read only when the card is built, so
        // a missing account or user gives a null name.
        return ActivityCards.forTrack(
            track,
            settings.units,
            account.value?.user?.shownName,
        )
    }
}
