package com.peldafen.sora.stubs

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for Google's side of sign-in (the Google accounts on the phone and Google's token
 * issuer), which can't be had here. A test or the start example adds made-up accounts with
 * [addAccount]; the Credential Manager stand-in picks from them and gets an ID token from
 * [issueToken]; [SoraBackendStub] accepts a token only when [verify] knows it, which stands for
 * checking Google's signature.
 */
object GoogleAccountsStub {

    /** A Google account on the phone; [sub] is Google's stable user id. */
    class GoogleAccount(val sub: String, val email: String, val name: String, val picture: String?)

    /** The claims of an issued ID token. */
    class Claims(val sub: String, val email: String, val name: String, val picture: String?, val audience: String, val expiresAt: Long)

    val accounts: MutableList<GoogleAccount> = java.util.Collections.synchronizedList(mutableListOf())

    /** The account the picker returned last; cleared when the app clears its credential state. */
    @Volatile
    var lastPicked: GoogleAccount? = null

    private val issued = java.util.concurrent.ConcurrentHashMap<String, Claims>()

    fun addAccount(email: String, name: String, picture: String? = null): GoogleAccount =
        GoogleAccount(UUID.nameUUIDFromBytes(email.toByteArray()).toString(), email, name, picture).also { accounts += it }

    /** Removes every account and forgets the issued tokens. */
    fun reset() {
        accounts.clear()
        issued.clear()
        lastPicked = null
    }

    /** An unsigned JWT for [account], valid for an hour, issued to [audience] (the web client ID). */
    fun issueToken(account: GoogleAccount, audience: String): String {
        val exp = System.currentTimeMillis() / 1000 + 3600
        val payload = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", audience)
            put("sub", account.sub)
            put("email", account.email)
            put("name", account.name)
            account.picture?.let { put("picture", it) }
            put("exp", exp)
            put("jti", UUID.randomUUID().toString())
        }
        val enc = Base64.getUrlEncoder().withoutPadding()
        val token = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(payload.toString().toByteArray()) + "."
        issued[token] = Claims(account.sub, account.email, account.name, account.picture, audience, exp * 1000)
        return token
    }

    /** The token's claims when this issuer made it and it has not expired, else null. */
    fun verify(token: String): Claims? = issued[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }
}
