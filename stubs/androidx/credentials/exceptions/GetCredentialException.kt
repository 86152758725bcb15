/*
 * Stand-in for androidx.credentials.exceptions (Credential Manager's errors): only the classes the
 * app catches. See androidx/credentials/Credentials.kt in stubs/.
 */
package androidx.credentials.exceptions

/** A failed credential request; [type] names the kind of failure. */
open class GetCredentialException(val type: String, val errorMessage: CharSequence? = null) :
    Exception(errorMessage?.toString())

/** The user closed the picker. */
class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)

/** No credential of the requested kind is on the phone. */
class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
