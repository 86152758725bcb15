package com.peldafen.sora.ui.share

import com.peldafen.sora.core.share.ActivityCard

import kotlinx.coroutines.CoroutineScope

/** Runs the card [build] step inside a coroutine scope. */
internal class ActivityCardBuild(
    private val build: suspend () -> ActivityCard,
) : suspend (CoroutineScope) -> ActivityCard {
    /**
     * The scope is ignored, so build runs in the caller's coroutine and context.
     */
    override suspend operator fun invoke(scope: CoroutineScope): ActivityCard = build()
}
