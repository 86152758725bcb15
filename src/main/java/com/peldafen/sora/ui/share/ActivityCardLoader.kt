/*
 * Builds the activity card for one jump by fetching card input from the share service, then
 * passing its jump, track and dz to ActivityCards.forJump with the units, name and URL.
 */
package com.peldafen.sora.ui.share

import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.ActivityCard
import com.peldafen.sora.core.share.ActivityCards

internal suspend fun loadActivityCard(
    container: AppContainer,
    jumpId: Long,
    shortUrl: String?,
    settings: Settings,
    athleteName: String?,
): ActivityCard? {
    // An absent input ends the call with null, so callers must cope with no card.
    val input = container.share.cardInput(
        jumpId = jumpId,
        url = shortUrl,
        units = settings.units,
        jumper = athleteName,
    ) ?: return null
    return ActivityCards.forJump(
        jump = input.jump,
        track = input.track,
        dz = input.dz,
        units = settings.units,
        who = athleteName,
        url = shortUrl,
    )
}
