/*
 * Stand-in for androidx.credentials (Credential Manager), which is a sign-in service of the phone
 * and can't run here: only the members the app calls. The account picker is answered from the
 * Google accounts a test or the start example put on the phone through
 * com.peldafen.sora.stubs.GoogleAccountsStub.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.peldafen.sora.stubs.GoogleAccountsStub

/** A credential handed back by the picker: its [type] and the fields in [data]. */
abstract class Credential(val type: String, val data: Bundle)

/** A credential of a type the provider defines, such as a Google ID token. */
open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

/** One kind of credential a request asks for. */
abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption): Builder = apply { options += option }
        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

/** The phone's credential service. */
interface CredentialManager {
    /**
     * Shows the account picker; here the user picks the first Google account on the phone.
     * Throws [NoCredentialException] when the phone has none.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    /** Forgets the account picked last, so the next sign-in asks again. */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        fun create(context: Context): CredentialManager = PhoneCredentialManager
    }
}

private object PhoneCredentialManager : CredentialManager {
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val google = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
            ?: throw NoCredentialException("No credential of the requested kind")
        val account = GoogleAccountsStub.accounts.firstOrNull() ?: throw NoCredentialException("No Google account")
        GoogleAccountsStub.lastPicked = account
        return GetCredentialResponse(GoogleIdTokenCredential(GoogleAccountsStub.issueToken(account, google.serverClientId)))
    }

    override suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
        GoogleAccountsStub.lastPicked = null
    }
}
