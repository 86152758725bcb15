/*
 * Packs three combined values into a Triple: invoke copies its arguments onto a new instance, and
 * invokeSuspend reads them back, so each call works on its own fields.
 */
package com.peldafen.sora

import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function4

// Combine lambda for SoraApplication.syncProfileOnChanges
// Combines: Flow<Int>, Flow<Boolean> (showInRankings), Flow<Long?> (userId)
// Returns Triple(first, showInRankings, userId)
internal class SyncProfileCombineLambda :
    Function4<Int, Boolean, Long?, Continuation<*>?, Any?> {
    /**
     * These defaults last only until invoke sets them, so invokeSuspend on an unset instance
     * returns (0, false, null).
     */
    private var first: Int = 0
    private var showInRankings: Boolean = false
    private var userId: Long? = null

    fun invokeSuspend(obj: Any?): Any? {
        return Triple(
            this.first,
            this.showInRankings,
            this.userId,
        )
    }

    override fun invoke(first: Int, showInRankings: Boolean, userId: Long?, continuation: Continuation<*>?): Any? {
        // Using a fresh instance for each call keeps one emission's values out of the next.
        val lambda = SyncProfileCombineLambda()
        lambda.first = first
        lambda.showInRankings = showInRankings
        lambda.userId = userId
        // The continuation is never read, and the Triple is returned directly: arguments (3, true,
        // 42L) give Triple(3, true, 42L).
        return lambda.invokeSuspend(Unit)
    }
}
