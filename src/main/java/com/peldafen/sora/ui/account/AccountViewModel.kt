/*
 * Backs the account screen. It passes through the account service's account and configuration
 * flows and keeps its own flows for the user's shared jumps, a busy flag and a one-line status
 * message. Each action launches a coroutine in viewModelScope with CrashGuard.handler, calls the
 * account service or its api, then updates these flows. Most actions turn failures into message
 * text. Per-jump changes are copied into c.jumps only after the server call succeeds.
 */
package com.peldafen.sora.ui.account

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.account.JumpSummary
import com.peldafen.sora.core.account.SignInException
import com.peldafen.sora.core.account.SoraApiException
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountViewModel(private val c: AppContainer) : ViewModel() {

    val account: StateFlow<Account?> = c.account.account
    val configured: StateFlow<Boolean> = c.account.configuredFlow

    /**
     * Always given a new list instead of being changed in place, so the StateFlow sees a different
     * value and emits it.
     */
    val jumps = MutableStateFlow<List<JumpSummary>>(emptyList())
    val loading = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)

    init {
        // Refresh the signed-in account and show what's shared on open.
        viewModelScope.launch(CrashGuard.handler) {
            // Skips the network calls entirely when nobody is signed in.
            if (c.account.current() != null) {
                c.account.refresh()
                loadJumps()
            }
        }
    }

    fun refreshConfig() = viewModelScope.launch(CrashGuard.handler) {
        // Fetches only while unconfigured, so calling it again after configuration succeeds does
        // nothing.
        if (!c.account.configured) c.account.refreshConfig()
    }

    fun signIn(activity: Context) = viewModelScope.launch(CrashGuard.handler) {
        loading.value = true
        try {
            c.account.signIn(activity)
            message.value = "Signed in"
            loadJumps()
        } catch (e: SignInException) {
            // A cancelled sign-in stays silent. Other exception types are not caught here, but
            // finally still clears loading.
            if (!e.cancelled) message.value = e.message
        } finally {
            loading.value = false
        }
    }

    fun refresh() = viewModelScope.launch(CrashGuard.handler) {
        c.account.refresh()
        loadJumps()
    }

    /**
     * Shared by init, signIn and refresh. When signed out it returns before touching loading.
     */
    private suspend fun loadJumps() {
        val acct = c.account.current() ?: return
        loading.value = true
        // Only the first component of the result becomes the list. On failure the previous list is
        // kept.
        runCatching { c.account.authed { c.account.api.myJumps(acct.token) } }
            .onSuccess { jumps.value = it.first }
            .onFailure { e ->
                if (e is SoraApiException && e.unauthorized) {
                    message.value = "Please sign in again"
                } else {
                    message.value = "Couldn't load your shared jumps: ${e.message}"
                }
            }
        // Reached after either outcome because runCatching holds the exception.
        loading.value = false
    }

    fun saveProfile(displayName: String, handle: String, visibility: String) =
        viewModelScope.launch(CrashGuard.handler) {
            runCatching {
                // The handle is trimmed and lowercased, so " Sky_Diver " is sent as "sky_diver".
                // The display name is only trimmed.
                c.account.updateProfile(displayName.trim(), handle.trim().lowercase(), visibility)
            }.onSuccess {
                message.value = "Profile saved"
            }.onFailure { e ->
                message.value = when ((e as? SoraApiException)?.code) {
                    "handle_taken" -> "That profile name is taken — try another"
                    "invalid_handle" -> "Profile names use 3–30 lowercase letters, numbers or _"
                    else -> "Couldn't save: ${e.message}"
                }
            }
        }

    fun setVisibility(j: JumpSummary, v: Visibility) =
        viewModelScope.launch(CrashGuard.handler) {
            val acct = c.account.current() ?: return@launch
            runCatching { c.account.authed { c.account.api.patchJump(acct.token, j.id, v.id) } }
                .onSuccess { updated ->
                    jumps.value = jumps.value.map { if (it.id == j.id) updated else it }
                    // Runs after the server accepted the change, so local share state follows what
                    // the server holds.
                    c.jumps.setShareVisibility(j.id, v.id)
                }
                .onFailure { message.value = "Couldn't change it: ${it.message}" }
        }

    fun deleteOnline(j: JumpSummary) = viewModelScope.launch(CrashGuard.handler) {
        val acct = c.account.current() ?: return@launch
        runCatching { c.account.authed { c.account.api.deleteJump(acct.token, j.id) } }
            .onSuccess {
                jumps.value = jumps.value.filter { it.id != j.id }
                // Drops the local share record for this jump, matching the removed online copy.
                c.jumps.clearShare(j.id)
                message.value = "Online copy deleted — the link no longer works"
            }
            .onFailure { message.value = "Couldn't delete: ${it.message}" }
    }

    fun signOut() = viewModelScope.launch(CrashGuard.handler) {
        c.account.signOut()
        c.profile.clearCache()
        jumps.value = emptyList()
        message.value = "Signed out"
    }

    fun deleteAccount() = viewModelScope.launch(CrashGuard.handler) {
        loading.value = true
        runCatching { c.account.deleteAccount() }
            .onSuccess { deleted ->
                // Everything online went with it: clear every link id.
                c.jumps.clearAllShares()
                c.profile.clearCache()
                jumps.value = emptyList()
                // deleted = 1 gives "1 shared jump", while 0 or 3 give "0 shared jumps" or "3
                // shared jumps".
                message.value = "Account deleted with $deleted shared jump${if (deleted == 1) "" else "s"}"
            }
            .onFailure { message.value = "Couldn't delete the account: ${it.message}" }
        // Cleared whether the deletion succeeded or failed.
        loading.value = false
    }
}
