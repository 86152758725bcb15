/*
 * Every request is handled under one lock. The handler strips the /api/ prefix and splits the
 * path, then tries the routes that need no sign-in. If none matches, it looks up the bearer token
 * in the sessions map to find the user and hands the request to the profile, stats, shared-jump or
 * live-session code, all of which change the shared users, jumps, live and sessions maps in place.
 * A client must post to auth/google first to get a token; without one, every later route answers
 * 401. Deleting the account also drops that user's jumps, live sessions and tokens.
 */
package com.peldafen.sora.stubs

import java.io.ByteArrayInputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Stand-in for the app's own backend at https://api.example (the Sora API), which can't be had
 * here: a [StubServer] handler that holds in memory what it is sent and answers from it. It signs
 * in Google users whose ID token [GoogleAccountsStub] issued, keeps their profiles, shared jumps
 * (payload, card image, visibility), public stats with the rankings by total jumps, avatars and
 * live sessions with their points.
 *
 * Register it with `StubServer().route(SoraBackendStub.HOST, backend).start()`.
 */
class SoraBackendStub(
    /** The Google web client ID the server announces in `config` and checks tokens against; blank checks none. */
    private val googleWebClientId: String = "",
) : StubServer.Handler {

    class User(
        val id: Long,
        val googleSub: String,
        var name: String,
        var email: String,
        var picture: String?,
    ) {
        var displayName: String? = null
        var handle: String? = null
        var defaultVisibility: String = "unlisted"
        var avatar: ByteArray? = null
        var avatarVersion: Int = 0
        var totalJumps: Int = 0
        var ranked: Boolean = false
        var badges: JsonArray = JsonArray(emptyList())
        val shownName: String get() = displayName?.takeIf { it.isNotBlank() } ?: name.ifBlank { email }
    }

    class SharedJump(val id: String, val ownerId: Long, var payload: JsonObject) {
        var visibility: String = "unlisted"
        var title: String = ""
        var notes: String? = null
        var image: ByteArray? = null
        var views: Int = 0
        var updatedAt: Long = System.currentTimeMillis()
    }

    class LiveSession(val id: String, val ownerId: Long, var title: String, var kind: String) {
        val points: MutableList<JsonObject> = mutableListOf()
        var ended: Boolean = false
    }

    private val lock = Any()
    private val random = SecureRandom()
    private var nextUserId = 1L

    /** Everything the server holds; tests read these. */
    val users: MutableMap<Long, User> = linkedMapOf()
    val jumps: MutableMap<String, SharedJump> = linkedMapOf()
    val live: MutableMap<String, LiveSession> = linkedMapOf()
    private val sessions = mutableMapOf<String, Long>()

    override fun handle(request: StubServer.Request): StubServer.Response? = synchronized(lock) {
        val path = request.path.removePrefix("/api/").trimEnd('/')
        val parts = path.split('/')
        val m = request.method
        // Public routes first; everything else needs a session.
        when {
            m == "GET" && path == "config" ->
                return ok(buildJsonObject { put("googleWebClientId", googleWebClientId); put("apiVersion", 1) })
            m == "POST" && path == "auth/google" -> return signIn(body(request))
            m == "GET" && parts[0] == "avatars" && parts.size == 2 ->
                return users[parts[1].substringBefore('.').toLongOrNull()]?.avatar?.let { StubServer.Response(200, it, "image/jpeg") }
            m == "GET" && parts[0] == "jumps" && parts.size == 3 && parts[2] == "image" ->
                return jumps[parts[1]]?.image?.let { StubServer.Response(200, it, "image/jpeg") }
            m == "GET" && path == "rankings" -> return ok(rankings(caller(request), request.query["limit"]?.toIntOrNull() ?: 100))
        }
        val user = caller(request) ?: return error(401, "unauthorized", "Please sign in again")
        return when {
            m == "POST" && path == "auth/logout" -> {
                sessions.remove(bearer(request))
                ok(buildJsonObject { put("ok", true) })
            }
            m == "GET" && path == "me" -> ok(buildJsonObject { put("user", userJson(user)) })
            m == "PATCH" && path == "me" -> updateMe(user, body(request))
            m == "DELETE" && path == "me" -> deleteMe(user)
            m == "PUT" && path == "me/stats" -> putStats(user, body(request))
            m == "PUT" && path == "me/avatar" -> {
                user.avatar = request.body
                user.avatarVersion++
                ok(buildJsonObject { put("avatar", avatarUrl(user)) })
            }
            m == "DELETE" && path == "me/avatar" -> {
                user.avatar = null
                ok(buildJsonObject { put("ok", true) })
            }
            m == "GET" && path == "jumps/mine" -> myJumps(user, request.query)
            parts[0] == "jumps" && parts.size == 2 -> jump(m, user, parts[1], request)
            m == "PUT" && parts[0] == "jumps" && parts.size == 3 && parts[2] == "image" -> {
                val j = jumps[parts[1]]?.takeIf { it.ownerId == user.id } ?: return error(404, "not_found", "Not found")
                j.image = request.body
                j.updatedAt = System.currentTimeMillis()
                ok(buildJsonObject { put("ok", true); put("imageUrl", "https://api.example/api/jumps/${j.id}/image") })
            }
            parts[0] == "live" && parts.size >= 2 -> live(m, user, parts[1], parts.getOrNull(2), request)
            else -> null
        }
    }

    // --- auth ---

    private fun signIn(body: JsonObject): StubServer.Response {
        val token = body.str("idToken") ?: return error(400, "bad_request", "idToken is required")
        val claims = GoogleAccountsStub.verify(token) ?: return error(401, "invalid_token", "Google didn't accept that sign-in")
        if (googleWebClientId.isNotBlank() && claims.audience != googleWebClientId) {
            return error(401, "wrong_audience", "That sign-in was meant for another app")
        }
        val user = users.values.firstOrNull { it.googleSub == claims.sub }?.also {
            // Google's name, email and picture are refreshed on every sign-in.
            it.name = claims.name; it.email = claims.email; it.picture = claims.picture
        } ?: User(nextUserId++, claims.sub, claims.name, claims.email, claims.picture).also { users[it.id] = it }
        val session = newToken()
        sessions[session] = user.id
        return ok(buildJsonObject {
            put("token", session)
            put("expiresAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
            put("user", userJson(user))
        })
    }

    private fun bearer(request: StubServer.Request): String? =
        request.headers.entries.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }
            ?.value?.removePrefix("Bearer ")?.trim()

    private fun caller(request: StubServer.Request): User? = bearer(request)?.let { sessions[it] }?.let { users[it] }

    // --- profile ---

    private fun updateMe(user: User, body: JsonObject): StubServer.Response {
        body.str("handle")?.let { handle ->
            if (handle.isNotEmpty() && !HANDLE.matches(handle)) {
                return error(422, "invalid_handle", "Profile names use 3–30 lowercase letters, numbers or _")
            }
            if (handle.isNotEmpty() && users.values.any { it.id != user.id && it.handle == handle }) {
                return error(409, "handle_taken", "That profile name is taken")
            }
            user.handle = handle.ifEmpty { null }
        }
        body.str("displayName")?.let { user.displayName = it.take(60) }
        body.str("defaultVisibility")?.let {
            if (it !in VISIBILITIES) return error(422, "invalid_visibility", "Unknown visibility")
            user.defaultVisibility = it
        }
        return ok(buildJsonObject { put("user", userJson(user)) })
    }

    private fun deleteMe(user: User): StubServer.Response {
        val mine = jumps.values.filter { it.ownerId == user.id }.map { it.id }
        mine.forEach { jumps.remove(it) }
        live.values.removeAll { it.ownerId == user.id }
        sessions.values.removeAll { it == user.id }
        users.remove(user.id)
        return ok(buildJsonObject { put("ok", true); put("deletedJumps", mine.size) })
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("name", u.name)
        put("email", u.email)
        put("picture", u.picture)
        put("displayName", u.displayName)
        put("handle", u.handle)
        put("defaultVisibility", u.defaultVisibility)
        put("profileUrl", u.handle?.let { "https://jumps.example/sora/u/$it" })
        put("avatar", u.avatar?.let { avatarUrl(u) })
        put("totalJumps", u.totalJumps)
        put("ranked", u.ranked)
    }

    private fun avatarUrl(u: User) = "https://api.example/api/avatars/${u.id}.jpg?v=${u.avatarVersion}"

    // --- stats and rankings ---

    private fun putStats(user: User, body: JsonObject): StubServer.Response {
        user.totalJumps = body["totalJumps"]?.jsonPrimitive?.intOrNull?.coerceAtLeast(0)
            ?: return error(422, "invalid_stats", "totalJumps is required")
        user.ranked = body["ranked"]?.jsonPrimitive?.booleanOrNull ?: false
        // Left out means "keep", an empty list clears them.
        (body["badges"] as? JsonArray)?.let { user.badges = it }
        val ranked = rankedUsers()
        return ok(buildJsonObject {
            put("totalJumps", user.totalJumps)
            put("ranked", user.ranked)
            rankOf(user, ranked)?.let { put("rank", buildJsonObject { put("rank", it); put("totalJumps", user.totalJumps) }) }
            put("rankedJumpers", ranked.size)
        })
    }

    /** Ranked users, most total jumps first. */
    private fun rankedUsers() = users.values.filter { it.ranked }.sortedByDescending { it.totalJumps }

    /** Standard competition ranking: equal totals share a rank, the next rank skips. */
    private fun rankOf(user: User, ranked: List<User>): Int? =
        if (user !in ranked) null else ranked.indexOfFirst { it.totalJumps == user.totalJumps } + 1

    private fun rankings(caller: User?, limit: Int): JsonObject {
        val ranked = rankedUsers()
        return buildJsonObject {
            put("metric", "totalJumps")
            put("rankedJumpers", ranked.size)
            put("top", buildJsonArray {
                ranked.take(limit.coerceIn(1, 500)).forEach { u ->
                    add(buildJsonObject {
                        put("rank", rankOf(u, ranked))
                        put("name", u.shownName)
                        put("handle", u.handle)
                        put("avatar", u.avatar?.let { avatarUrl(u) })
                        put("totalJumps", u.totalJumps)
                        put("me", u.id == caller?.id)
                    })
                }
            })
            caller?.let { me -> rankOf(me, ranked)?.let { put("me", buildJsonObject { put("rank", it); put("totalJumps", me.totalJumps) }) } }
            put("updatedAt", System.currentTimeMillis())
        }
    }

    // --- shared jumps ---

    private fun jump(method: String, user: User, id: String, request: StubServer.Request): StubServer.Response? {
        val existing = jumps[id]
        if (existing != null && existing.ownerId != user.id) {
            return if (method == "PUT") error(403, "not_owner", "This link belongs to another account")
            else error(404, "not_found", "Not found")
        }
        return when (method) {
            "PUT" -> {
                if (!ID.matches(id)) return error(422, "invalid_id", "Bad share id")
                val raw = if (request.headers.entries.any { it.key.equals("Content-Encoding", true) && it.value == "gzip" }) {
                    GZIPInputStream(ByteArrayInputStream(request.body)).use { it.readBytes() }
                } else request.body
                val payload = runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrNull()
                    ?: return error(422, "invalid_payload", "The jump payload isn't JSON")
                if (payload["id"]?.jsonPrimitive?.contentOrNull != id) return error(422, "invalid_payload", "Payload id doesn't match")
                val j = (existing ?: SharedJump(id, user.id, payload)).apply {
                    this.payload = payload
                    visibility = payload.str("visibility")?.takeIf { it in VISIBILITIES } ?: user.defaultVisibility
                    title = payload.obj("jump")?.str("title").orEmpty()
                    updatedAt = System.currentTimeMillis()
                }
                jumps[id] = j
                ok(buildJsonObject { put("jump", summary(j)) })
            }
            "PATCH" -> {
                val j = existing ?: return error(404, "not_found", "Not found")
                val body = body(request)
                body.str("visibility")?.let {
                    if (it !in VISIBILITIES) return error(422, "invalid_visibility", "Unknown visibility")
                    j.visibility = it
                }
                body.str("title")?.let { j.title = it.take(120) }
                body.str("notes")?.let { j.notes = it }
                j.updatedAt = System.currentTimeMillis()
                ok(buildJsonObject { put("jump", summary(j)) })
            }
            "DELETE" -> {
                jumps.remove(existing?.id ?: return error(404, "not_found", "Not found"))
                ok(buildJsonObject { put("ok", true) })
            }
            else -> null
        }
    }

    private fun myJumps(user: User, query: Map<String, String>): StubServer.Response {
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val before = query["before"]?.toLongOrNull()
        // Newest first by start time; "before" continues after the last one seen.
        val mine = jumps.values.filter { it.ownerId == user.id }.sortedByDescending { startedAt(it) }
            .filter { before == null || startedAt(it) < before }
        val page = mine.take(limit)
        return ok(buildJsonObject {
            put("jumps", buildJsonArray { page.forEach { add(summary(it)) } })
            put("next", if (mine.size > page.size) JsonPrimitive(startedAt(page.last())) else JsonNull)
        })
    }

    private fun startedAt(j: SharedJump): Long = j.payload.obj("jump")?.get("startedAt")?.jsonPrimitive?.longOrNull ?: 0L

    private fun summary(j: SharedJump) = buildJsonObject {
        val jump = j.payload.obj("jump")
        put("id", j.id)
        put("url", "https://links.example/sora/j/${j.id}")
        put("visibility", j.visibility)
        put("title", j.title)
        put("startedAt", startedAt(j))
        put("dzName", j.payload.obj("dz")?.str("name"))
        put("exitAltM", jump?.get("exitAltM")?.jsonPrimitive?.doubleOrNull)
        put("freefallS", jump?.get("freefallS")?.jsonPrimitive?.intOrNull)
        put("views", j.views)
        put("hasImage", j.image != null)
        put("imageUrl", j.image?.let { "https://api.example/api/jumps/${j.id}/image" })
        put("updatedAt", j.updatedAt)
    }

    // --- live sessions ---

    private fun live(method: String, user: User, id: String, action: String?, request: StubServer.Request): StubServer.Response? {
        val session = live[id]
        if (session != null && session.ownerId != user.id) return error(403, "not_owner", "This live link belongs to another account")
        return when {
            method == "PUT" && action == null -> {
                val body = body(request)
                val s = session ?: LiveSession(id, user.id, "", "").also { live[id] = it }
                s.title = body.str("title").orEmpty().take(120)
                s.kind = body.str("kind") ?: "track"
                s.ended = false
                ok(buildJsonObject { put("ok", true); put("url", "https://app.example/sora/live/$id") })
            }
            method == "POST" && action == "points" -> {
                val s = session ?: return error(404, "not_found", "No such live session")
                if (s.ended) return error(404, "not_found", "This live session has ended")
                val points = body(request)["points"]?.jsonArray?.map { it.jsonObject }
                    ?: return error(422, "invalid_points", "points is required")
                if (points.any { it["t"] == null || it["lat"] == null || it["lon"] == null }) {
                    return error(422, "invalid_points", "Each point needs t, lat and lon")
                }
                if (s.points.size + points.size > MAX_LIVE_POINTS) return error(413, "too_many_points", "This live link is full")
                s.points += points
                ok(buildJsonObject { put("ok", true); put("stored", s.points.size) })
            }
            method == "POST" && action == "end" -> {
                val s = session ?: return error(404, "not_found", "No such live session")
                s.ended = true
                ok(buildJsonObject { put("ok", true) })
            }
            else -> null
        }
    }

    // --- helpers ---

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun body(request: StubServer.Request): JsonObject =
        runCatching { Json.parseToJsonElement(request.text).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    private fun ok(json: JsonElement) = StubServer.Response(200, json.toString())

    private fun error(status: Int, code: String, message: String) =
        StubServer.Response(status, buildJsonObject {
            put("error", buildJsonObject { put("code", code); put("message", message) })
        }.toString())

    companion object {
        const val HOST = "api.example"
        private val HANDLE = Regex("^[a-z0-9_]{3,30}$")
        private val ID = Regex("^[A-Za-z0-9]{10}$")
        private val VISIBILITIES = setOf("unlisted", "public", "private")
        private const val MAX_LIVE_POINTS = 20_000
    }
}
