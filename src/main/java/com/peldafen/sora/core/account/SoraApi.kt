/*
 * Wraps a REST API in suspend functions that build a JSON, gzip or JPEG body and pass it to the
 * private call helper. call sends the request on the IO dispatcher with User-Agent, Accept and an
 * optional bearer header, and returns the response text. Each caller then decodes that text,
 * usually into a private wrapper, and unwraps the field it needs. Any non-success status becomes a
 * SoraApiException through parseError, which prefers the server's error code and message and
 * otherwise falls back to http_<status> and a fixed text. download alone skips call and fetches an
 * absolute URL. Every request shares one Json instance and one OkHttpClient with a 45-second call
 * timeout.
 */
package com.peldafen.sora.core.account

import com.peldafen.sora.core.net.HttpClientProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the Sora API.
 *
 * Every method suspends; the blocking HTTP work runs on the IO dispatcher.
 * Errors surface as a typed [SoraApiException] carrying the server's error code
 * and a human message.
 */
class SoraApi(
    private val baseUrl: String = "https://api.example",
    client: OkHttpClient = HttpClientProvider().client,
) {
    /**
     * newBuilder leaves the passed-in client unchanged; callTimeout bounds the whole call,
     * including reading the body, so a slow upload or download fails after 45 seconds.
     */
    private val http = client.newBuilder().callTimeout(45L, TimeUnit.SECONDS).build()
    private val json =
        Json {
            // Unknown response fields are skipped instead of failing decoding, so the server can
            // add fields.
            ignoreUnknownKeys = true
            // When encoding, null properties are omitted rather than written as null.
            explicitNulls = false
            // Properties still holding their default value are written anyway, so request bodies
            // always carry every field.
            encodeDefaults = true
        }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // --- auth ---

    suspend fun signInWithGoogle(
        idToken: String,
        device: String,
    ): Account {
        // The token is null, so no Authorization header is sent; client is always "app".
        val text =
            call(
                "POST", "auth/google", token = null,
                body = buildJsonObject { put("idToken", idToken); put("client", "app"); put("device", device) }.toString()
                    .toRequestBody(jsonType),
            )
        val r = json.decodeFromString<AuthResponse>(text)
        // The token, expiry and user are copied as received; expiresAt is not converted.
        return Account(r.token, r.expiresAt, r.user)
    }

    suspend fun logout(token: String) {
        // The response text is discarded; only a success status matters, and a failure throws.
        call("POST", "auth/logout", token, ByteArray(0).toRequestBody(jsonType))
    }

    /**
     * Unauthenticated; fields missing from the response fall back to an empty client id and
     * apiVersion 1.
     */
    suspend fun config(): ClientConfig = json.decodeFromString(call("GET", "config", token = null))

    // --- profile ---

    suspend fun me(token: String): SoraUser = json.decodeFromString<UserResponse>(call("GET", "me", token)).user

    /** Update the profile. Null fields are left out of the request. */
    suspend fun updateMe(
        token: String,
        displayName: String?,
        handle: String?,
        defaultVisibility: String?,
    ): SoraUser {
        // With all three arguments null, the request body is just {}.
        val body =
            buildJsonObject {
                displayName?.let { put("displayName", it) }
                handle?.let { put("handle", it) }
                defaultVisibility?.let { put("defaultVisibility", it) }
            }.toString().toRequestBody(jsonType)
        return json.decodeFromString<UserResponse>(call("PATCH", "me", token, body)).user
    }

    /** Delete the account; returns the number of deleted jumps. */
    suspend fun deleteMe(token: String): Int =
        json.decodeFromString<DeleteMeResponse>(call("DELETE", "me", token)).deletedJumps

    // --- jump backup ---

    /** Upload one jump's payload. The payload is gzipped automatically. */
    suspend fun putJump(
        token: String,
        id: String,
        payloadJson: String,
    ): JumpSummary {
        // The whole payload is compressed in memory; Content-Type stays JSON, and call adds the
        // Content-Encoding: gzip header because gzip = true.
        val gz = gzip(payloadJson.toByteArray(Charsets.UTF_8))
        val body = gz.toRequestBody(jsonType)
        return json
            .decodeFromString<JumpResponse>(
                call("PUT", "jumps/$id", token, body, gzip = true),
            ).jump
    }

    /** Upload a JPEG image for a jump. Returns its URL. */
    suspend fun putImage(
        token: String,
        id: String,
        jpeg: ByteArray,
    ): String? {
        // The JPEG bytes are sent as-is, without compression.
        val body = jpeg.toRequestBody("image/jpeg".toMediaType())
        return json.decodeFromString<ImageResponse>(call("PUT", "jumps/$id/image", token, body)).imageUrl
    }

    /** Change a jump's visibility and/or metadata; null fields are left out of the request. */
    suspend fun patchJump(
        token: String,
        id: String,
        visibility: String? = null,
        title: String? = null,
        notes: String? = null,
    ): JumpSummary {
        // As with updateMe, only non-null fields are sent, so passing only visibility leaves title
        // and notes untouched in the request.
        val body =
            buildJsonObject {
                visibility?.let { put("visibility", it) }
                title?.let { put("title", it) }
                notes?.let { put("notes", it) }
            }.toString().toRequestBody(jsonType)
        return json.decodeFromString<JumpResponse>(call("PATCH", "jumps/$id", token, body)).jump
    }

    /** Delete a cloud jump. */
    suspend fun deleteJump(
        token: String,
        id: String,
    ) {
        // DELETE is sent without a body; the response text is ignored.
        call("DELETE", "jumps/$id", token)
    }

    // --- stats ---

    /** Publish the public stats snapshot. */
    suspend fun putStats(
        token: String,
        totalJumps: Int,
        ranked: Boolean,
        badges: List<BadgeDto>? = null,
    ): StatsResult {
        val body =
            buildJsonObject {
                put("totalJumps", totalJumps)
                put("ranked", ranked)
                // A null list omits the badges key; an empty list sends "badges": [].
                badges?.let { put("badges", json.encodeToJsonElement(ListSerializer(BadgeDto.serializer()), it)) }
            }.toString().toRequestBody(jsonType)
        // The response is decoded straight into StatsResult, with no wrapper.
        return json.decodeFromString(call("PUT", "me/stats", token, body))
    }

    // --- avatar ---

    /** Upload the avatar JPEG. Returns its URL. */
    suspend fun putAvatar(
        token: String,
        jpeg: ByteArray,
    ): String? {
        val body = jpeg.toRequestBody("image/jpeg".toMediaType())
        return json.decodeFromString<AvatarResponse>(call("PUT", "me/avatar", token, body)).avatar
    }

    /**
     * This returns nothing; a failure still throws from call.
     */
    suspend fun deleteAvatar(token: String) {
        call("DELETE", "me/avatar", token)
    }

    // --- live session ---

    suspend fun putLive(
        token: String,
        id: String,
        title: String,
        kind: String,
    ) {
        val body =
            buildJsonObject { put("title", title); put("kind", kind) }.toString()
                .toRequestBody(jsonType)
        // The response body is ignored.
        call("PUT", "live/$id", token, body)
    }

    suspend fun postLivePoints(
        token: String,
        id: String,
        points: List<LivePoint>,
    ) {
        // The points are wrapped, so the body is {"points":[...]}.
        val body = json.encodeToString(LivePointsBody(points)).toRequestBody(jsonType)
        call("POST", "live/$id/points", token, body)
    }

    suspend fun endLive(
        token: String,
        id: String,
    ) {
        // No body is given; call substitutes an empty one because the method is POST.
        call("POST", "live/$id/end", token)
    }

    // --- rankings ---

    /** Leaderboards; without a token, the public ones (no own rank). */
    suspend fun rankings(
        token: String?,
        limit: Int = 100,
    ): Rankings = json.decodeFromString(call("GET", "rankings?limit=$limit", token))

    // --- blobs ---

    /** Fetch a blob by URL. Throws [SoraApiException] on a non-success status; an absent body yields an empty array. */
    suspend fun download(url: String): ByteArray =
        withContext(Dispatchers.IO) {
            // The URL is used as given, not joined to baseUrl, and no Authorization or Accept
            // header is added.
            val request =
                Request
                    .Builder()
                    .url(url)
                    .header("User-Agent", "Sora/0.4 (Android skydiving app; com.peldafen.sora)")
                    .build()
            // An empty string goes to parseError, so the error code is always http_<status>, with
            // the matching friendly message.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw parseError(response.code, "")
                response.body?.bytes() ?: ByteArray(0)
            }
        }

    // --- restore ---

    suspend fun myJumps(
        token: String,
        before: Long? = null,
        limit: Int = 50,
    ): Pair<List<JumpSummary>, Long?> {
        // The before parameter is added only when non-null, e.g. before = 1700 gives
        // jumps/mine?limit=50&before=1700; a missing jumps or next falls back to an empty list and
        // null.
        val r =
            json.decodeFromString<JumpListResponse>(
                call("GET", "jumps/mine?limit=$limit" + (before?.let { "&before=$it" } ?: ""), token),
            )
        return r.jumps to r.next
    }

    // --- transport ---

    private suspend fun call(
        method: String,
        path: String,
        token: String?,
        body: RequestBody? = null,
        gzip: Boolean = false,
    ): String =
        withContext(Dispatchers.IO) {
            // The final URL is baseUrl + "/api/" + path, so a path such as "rankings?limit=100"
            // brings its query string with it.
            val b =
                Request
                    .Builder()
                    .url("$baseUrl/api/$path")
                    .header("User-Agent", "Sora/0.4 (Android skydiving app; com.peldafen.sora)")
                    .header("Accept", "application/json")
            // OkHttp requires a (possibly empty) body for POST/PUT/PATCH.
            val reqBody = body ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody(jsonType)
            // GET and DELETE get a null body; every other method gets the caller's body or an
            // empty JSON one.
            b.method(method, reqBody)
            // Without a token the request carries no Authorization header.
            token?.let { b.header("Authorization", "Bearer $it") }
            // This only adds the header; the caller must already have compressed the body, as
            // putJump does.
            if (gzip) b.header("Content-Encoding", "gzip")
            // The body is read before the status check, so the server's error JSON can reach
            // parseError; use closes the response either way.
            http.newCall(b.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw parseError(response.code, text)
                text
            }
        }

    internal fun parseError(
        status: Int,
        body: String,
    ): SoraApiException {
        // runCatching turns an empty, non-JSON or non-object body into a null err instead of an
        // exception.
        val err =
            runCatching { json.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        // For example, a 503 with an HTML body yields code "http_503" and the friendly
        // server-problem message.
        val code = err?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_$status"
        val msg = err?.get("message")?.jsonPrimitive?.contentOrNull
        // A server-supplied message wins over the friendly fallback.
        return SoraApiException(status, code, msg ?: friendly(status))
    }

    /**
     * This fallback applies only when the error body gives no message; 500 through 599 share one
     * text.
     */
    private fun friendly(status: Int): String =
        when {
            status == 401 -> "Please sign in again"
            status == 404 -> "Not found"
            status == 413 -> "Too large to upload"
            status == 429 -> "Too many requests — try again later"
            status in 500..599 -> "The Sora server had a problem — try again later"
            else -> "Request failed ($status)"
        }

    /**
     * Both fields have defaults, so an empty {} response still decodes.
     */
    @Serializable data class ClientConfig(
        val googleWebClientId: String = "",
        val apiVersion: Int = 1,
    )

    @Serializable private data class AuthResponse(val token: String, val expiresAt: Long, val user: SoraUser)

    @Serializable private data class UserResponse(val user: SoraUser)

    @Serializable private data class JumpResponse(val jump: JumpSummary)

    /**
     * The defaults let a response without jumps or next decode as an empty page with no cursor.
     */
    @Serializable private data class JumpListResponse(val jumps: List<JumpSummary> = emptyList(), val next: Long? = null)

    @Serializable private data class ImageResponse(val ok: Boolean = true, val imageUrl: String? = null)

    @Serializable private data class AvatarResponse(val avatar: String? = null)

    /**
     * If the response omits deletedJumps, deleteMe reports 0.
     */
    @Serializable private data class DeleteMeResponse(val ok: Boolean = true, val deletedJumps: Int = 0)

    @Serializable private data class LivePointsBody(val points: List<LivePoint>)

    companion object {
        fun gzip(bytes: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // use closes the GZIP stream, which writes the trailer; reading out before the close
            // would give truncated data.
            GZIPOutputStream(out).use { it.write(bytes) }
            return out.toByteArray()
        }
    }
}
