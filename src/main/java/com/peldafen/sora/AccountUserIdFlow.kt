package com.peldafen.sora

import com.peldafen.sora.core.account.Account

// Maps each emitted Account to its user's id
// Emits null when the account or its user is null
class AccountUserIdFlow(
    private val sourceFlow: kotlinx.coroutines.flow.Flow<Account?>
) : kotlinx.coroutines.flow.Flow<Long?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long?>) {
        // Every collect re-collects sourceFlow with a fresh wrapper, so separate collectors share
        // no state.
        sourceFlow.collect(AccountUserIdCollector(collector))
    }
}
