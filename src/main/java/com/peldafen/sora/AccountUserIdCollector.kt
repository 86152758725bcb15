package com.peldafen.sora

import com.peldafen.sora.core.account.Account

// Inner collector: maps Account to its user's ID, null if the account or user is null
class AccountUserIdCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Long?>
) : kotlinx.coroutines.flow.FlowCollector<Account?> {
    override suspend fun emit(value: Account?) {
        val u = value?.user
        // A null account and an account with a null user both emit null, indistinguishable
        // downstream.
        val uid: Long? = u?.id
        downstream.emit(uid)
    }
}
