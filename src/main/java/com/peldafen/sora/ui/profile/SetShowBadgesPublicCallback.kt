/*
 * Wraps ProfileViewModel.setShowBadgesPublic as a (Boolean) -> Unit callback that forwards the
 * flag.
 */
package com.peldafen.sora.ui.profile

internal class SetShowBadgesPublicCallback(private val receiver: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(p0: Boolean) {
        receiver.setShowBadgesPublic(p0)
    }
}
