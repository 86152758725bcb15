/*
 * Forwards to the account view model's config refresh and returns its result.
 */
package com.peldafen.sora.ui.account

internal fun refreshAccountConfig(vm: AccountViewModel) = vm.refreshConfig()
