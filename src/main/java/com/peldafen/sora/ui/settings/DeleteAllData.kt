/*
 * Deletes everything through the view model, then posts a confirmation message once that call
 * returns.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun deleteAllData(vm: SettingsViewModel, message: MutableState<String?>) {
    vm.deleteEverything()
    message.value = "All data deleted"
}
