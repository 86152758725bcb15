package com.peldafen.sora.core.account

import android.content.Context
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldafen.sora.util.CrashGuard
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Top-level delegate keeps one DataStore per process; two instances on one file fail.
 */
private val Context.accountStore: DataStore<Preferences> by preferencesDataStore(name = "sora_account")

/** Google web client ID built into this app; blank means it must come from the server. */
private const val BUILT_IN_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * Owns the signed-in Sora account.
 *
 * * **Sign-in** — Credential Manager pops Google's native account picker,
 *   we hand the Google ID token to the Sora server ([SoraApi.signInWithGoogle])
 *   which returns our own session, which we persist.
 *
 * The Google web client ID is either built in or fetched from the server
 * through [refreshConfig].
 */
class AccountRepository(private val context: Context, val api: SoraApi = SoraApi()) {
    // App-lifetime scope so `account`'s StateFlow stays live.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CrashGuard.handler)
    /**
     * Stored JSON with fields Account doesn't declare still decodes instead of reading as signed
     * out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val key = stringPreferencesKey("account")
    private val clientIdKey = stringPreferencesKey("web_client_id")

    /** Web client ID received from the server; null = none known yet. */
    private val serverClientId = MutableStateFlow<String?>(null)

    init {
        // Load the stored client ID off disk; ask the server for one when
        // none is built in.
        scope.launch {
            serverClientId.value = context.accountStore.data.first()[clientIdKey]
            // Runs only after the disk read, so a fresh server answer overwrites the stored ID
            // rather than the other way round.
            if (BUILT_IN_WEB_CLIENT_ID.isBlank()) refreshConfig()
        }
    }

    /** True once a usable web client ID is known (built-in or from the server). */
    val configuredFlow: StateFlow<Boolean> = serverClientId
        .map { BUILT_IN_WEB_CLIENT_ID.isNotBlank() || !it.isNullOrBlank() }
        .stateIn(scope, SharingStarted.Eagerly, BUILT_IN_WEB_CLIENT_ID.isNotBlank())

    /** The signed-in account, or null if signed out. */
    val account: StateFlow<Account?> = context.accountStore.data
        .map { prefs -> prefs[key]?.let { raw -> runCatching { json.decodeFromString(Account.serializer(), raw) }.getOrNull() } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * The built-in Google web client ID, else the one from the server;
     * empty means "not configured yet".
     */
    val webClientId: String get() = BUILT_IN_WEB_CLIENT_ID.ifBlank { serverClientId.value.orEmpty() }

    /** Whether this build can actually offer Google sign-in. */
    val configured: Boolean get() = webClientId.isNotBlank()

    /**
     * Pull the Google web client ID from the server's config and remember it.
     * Returns the ID, or null when the fetch failed, came back empty (which
     * forgets the stored one) or was malformed (which keeps the last good one).
     */
    suspend fun refreshConfig(): String? {
        // Network, decode and any other failure all collapse to null here, leaving the stored ID
        // untouched.
        val id = runCatching {
            api.config().googleWebClientId.trim()
        }.getOrNull() ?: return null
        // A blank server ID passes this check so the server can switch sign-in off; a non-blank ID
        // that fails CLIENT_ID returns before memory or disk change, keeping the last good ID.
        if (id.isNotEmpty() && !CLIENT_ID.matches(id)) return null
        // Memory is set before the disk write, so configuredFlow and webClientId see the new ID
        // even while the write is pending.
        serverClientId.value = id.ifEmpty { null }
        context.accountStore.edit { prefs ->
            if (id.isEmpty()) prefs.remove(clientIdKey) else prefs[clientIdKey] = id
        }
        return id.ifEmpty { null }
    }

    /**
     * The signed-in account, read from disk if the flow hasn't loaded it yet;
     * null if signed out.
     */
    suspend fun current(): Account? {
        // account stays null until DataStore's first emission, so null here doesn't yet mean
        // signed out.
        account.value?.let { return it }   // warm: no disk read, no decode
        val raw = context.accountStore.data.first()[key] ?: return null
        // An undecodable stored account reads as signed out; the entry stays on disk until save or
        // clear replaces it.
        return runCatching { json.decodeFromString(Account.serializer(), raw) }.getOrNull()
    }

    /**
     * Run the native Google account picker and, on success, finish sign-in with
     * the Sora server. Throws [SignInException] with a user-facing message on
     * sign-in failures (a cancel is flagged as cancelled).
     */
    suspend fun signIn(activityContext: Context): Account {
        // A second chance at the config fetch, covering an init fetch that failed or hasn't
        // finished.
        if (!configured) refreshConfig()
        if (!configured) throw SignInException("Google sign-in isn't switched on at account-server.example yet (or you're offline). Try again later.")

        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            CredentialManager.create(activityContext).getCredential(activityContext, request)
        } catch (e: GetCredentialCancellationException) {
            throw SignInException("Sign-in cancelled", cancelled = true)
        } catch (e: NoCredentialException) {
            throw SignInException("No Google account on this phone. Add one in Android settings and try again.")
        } catch (e: GetCredentialException) {
            throw SignInException("Google sign-in failed: ${e.message ?: e.type}")
        }

        val credential = result.credential
        // Any credential other than a Google ID token is rejected before parsing.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw SignInException("Unexpected sign-in response")
        }
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val account = try {
            // Manufacturer and model joined by a space; trim drops the stray space when either is
            // empty, and the result is cut to 80 characters.
            val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80)
            api.signInWithGoogle(idToken, device)
        } catch (e: SoraApiException) {
            throw SignInException(e.message ?: "The Sora server refused the sign-in")
        } catch (e: IOException) {
            throw SignInException("Couldn't reach account-server.example — check the connection and try again.")
        }
        save(account)
        return account
    }

    /** End the session both here and on the server (best effort). */
    suspend fun signOut() {
        // Logout runs before clear because clear removes the token it needs; its failure is
        // ignored so local sign-out still completes.
        current()?.let { runCatching { api.logout(it.token) } }
        clear()
        // Also drop Credential Manager's cached account so the next sign-in
        // re-prompts an account picker instead of silently reusing this one.
        runCatching {
            // Failure is ignored; the local session is already gone.
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        }
    }

    /**
     * Re-fetch the profile. Falls back to the stored user when offline; a
     * server refusal returns null and, if unauthorized, drops the session.
     */
    suspend fun refresh(): SoraUser? {
        val a = current() ?: return null
        return try {
            // The token is kept; only the user part of the stored account is replaced.
            api.me(a.token).also { save(a.copy(user = it)) }
        } catch (e: SoraApiException) {
            // Only a 401 drops the session; other refusals keep it and return null.
            if (e.unauthorized) clear()
            null
        } catch (e: IOException) {
            // Offline returns the stored user unchanged.
            a.user
        }
    }

    /**
     * Apply a profile change. Returns the fresh user so the caller can show
     * exactly what the server accepted.
     */
    suspend fun updateProfile(
        displayName: String?,
        handle: String?,
        defaultVisibility: String?,
    ): SoraUser {
        val a = current() ?: throw SignInException("Not signed in")
        // Saved only if the call succeeds; a thrown error skips the save.
        return authed { api.updateMe(a.token, displayName, handle, defaultVisibility) }
            .also { save(a.copy(user = it)) }
    }

    /**
     * Permanently delete this account on the server, then sign out locally.
     * Returns the count the server reports.
     */
    suspend fun deleteAccount(): Int {
        val a = current() ?: throw SignInException("Not signed in")
        // If this throws, nothing local is cleared, unless it was a 401.
        val n = authed { api.deleteMe(a.token) }
        // Local cleanup only after the server delete succeeded.
        clear()
        // Also drop Credential Manager's cached Google account so the next
        // sign-in re-prompts the picker instead of silently reusing it.
        runCatching {
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        }
        return n
    }

    /**
     * Run a Sora-API call and treat a 401 as the session having lapsed:
     * drop the stored token so [current] flips to null.
     * The exception is rethrown unchanged so callers' own catches still apply.
     */
    suspend fun <T> authed(block: suspend () -> T): T = try {
        block()
    } catch (e: SoraApiException) {
        // clear removes only the account entry; the stored web client ID survives.
        if (e.unauthorized) clear()
        throw e
    }

    private suspend fun save(a: Account) {
        context.accountStore.edit { it[key] = json.encodeToString(Account.serializer(), a) }
    }

    suspend fun clear() {
        context.accountStore.edit { it.remove(key) }
        // current() answers from [account], which follows the store on its own thread: once this
        // returns, no caller (a sync finishing, the next refresh) may still see the old account.
        account.first { it == null }
    }

    private companion object {
        /** Google web/server OAuth client IDs always end in this suffix. */
        val CLIENT_ID = Regex("^[0-9]+-[a-z0-9]+\\.apps\\.googleusercontent\\.com$")
    }
}
