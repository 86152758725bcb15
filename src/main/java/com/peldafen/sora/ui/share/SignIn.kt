/*
 * Starts account sign-in and shows any failure message in the status state.
 */
package com.peldafen.sora.ui.share

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.SignInException

suspend fun signIn(container: AppContainer, context: Context, status: MutableState<String?>) {
    try {
        container.account.signIn(context)
    } catch (e: SignInException) {
        // A cancelled sign-in leaves the status unchanged.
        if (!e.cancelled) status.value = e.message
    }
}
