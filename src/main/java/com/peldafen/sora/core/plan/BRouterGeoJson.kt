package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoMath
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToLong

/** Parses BRouter GeoJSON answers into a [RoutedLeg] and classifies BRouter error bodies. */
object BRouterGeoJson {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(body: String, engine: Engine = Engine.BROUTER_WEB): RoutedLeg {
        // A body that is not JSON, or whose root is not an object, is reported as UNAVAILABLE
        // instead of NO_ROUTE.
        val root = runCatching { json.parseToJsonElement(body) as JsonObject }.getOrElse {
            throw RoutingException(RoutingException.Kind.UNAVAILABLE, "Unexpected answer from the router")
        }
        val feature = (root["features"] as? JsonArray)?.firstOrNull()?.jsonObject
            ?: throw RoutingException(RoutingException.Kind.NO_ROUTE, "No route found")
        val geometry = feature["geometry"]?.jsonObject
        val coords = geometry?.get("coordinates") as? JsonArray
            ?: throw RoutingException(RoutingException.Kind.NO_ROUTE, "No route found")

        val n = coords.size
        val lat = DoubleArray(n); val lon = DoubleArray(n); val ele = DoubleArray(n) { Double.NaN }
        for (i in 0 until n) {
            val c = coords[i].jsonArray
            lon[i] = c[0].jsonPrimitive.doubleOrNull ?: Double.NaN
            lat[i] = c[1].jsonPrimitive.doubleOrNull ?: Double.NaN
            // Elevation is optional and stays NaN when absent or non-numeric.
            if (c.size > 2) c[2].jsonPrimitive.doubleOrNull?.let { ele[i] = it }
        }

        // A non-numeric coordinate became NaN above, and that is treated here like a degenerate
        // route.
        if (n < 2 || lat.any { it.isNaN() } || lon.any { it.isNaN() }) {
            throw RoutingException(RoutingException.Kind.NO_ROUTE, "Both points are on the same spot of the network — move one of them")
        }

        val props = feature["properties"] as? JsonObject
        val messages = props?.get("messages") as? JsonArray
        val (runs, tagSets) = runsFromMessages(messages, lat, lon)
        // total-time is read from the primitive's text, so both quoted and bare numbers parse.
        // Zero or negative values become null.
        val totalTimeSec = (props?.get("total-time") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.takeIf { it > 0 }

        return RoutedLeg(
            engine = engine,
            lat = lat, lon = lon, ele = ele,
            runs = runs, tags = tagSets,
            routerTimeS = totalTimeSec,
        )
    }

    /**
     * BRouter `messages`: row 0 is the header naming the columns; each further row is a message whose
     * values align with that header. A message's WayTags are applied to the stretch from the previous
     * matched vertex up to the vertex the message sits on.
     */
    fun runsFromMessages(
        messages: JsonArray?,
        lat: DoubleArray,
        lon: DoubleArray,
    ): Pair<List<TagRun>, List<Map<String, String>>> {
        val n = lat.size
        val last = n - 1
        if (messages == null || messages.size < 2) return listOf(TagRun(0, last)) to emptyList()

        // A non-string header cell becomes "", so it never matches a column name. A missing
        // Distance or WayTags column gives index -1, and cell returns null for it.
        val header = messages[0].jsonArray.map { it.jsonPrimitive.contentOrNull ?: "" }
        val iLon = header.indexOf("Longitude"); val iLat = header.indexOf("Latitude")
        val iWayTags = header.indexOf("WayTags"); val iDist = header.indexOf("Distance")
        if (iLon < 0 || iLat < 0) return listOf(TagRun(0, last)) to emptyList()

        // Integer microdegrees of every geometry vertex, for exact join matching.
        val mu = LongArray(n * 2)
        // Message cells hold integer microdegrees. Rounding the doubles, for example 13.4050004 to
        // 13405000, lets equal points compare exactly.
        for (i in 0 until n) { mu[i * 2] = (lon[i] * 1e6).roundToLong(); mu[i * 2 + 1] = (lat[i] * 1e6).roundToLong() }
        // Cumulative path distance over polyline vertices — for the last-resort distance fallback.
        val cum = DoubleArray(n)
        for (i in 1 until n) cum[i] = cum[i - 1] + GeoMath.distanceM(lat[i - 1], lon[i - 1], lat[i], lon[i])

        val tagIndex = LinkedHashMap<String, Int>()
        val tagSets = ArrayList<Map<String, String>>()
        val runs = ArrayList<TagRun>()
        var startIdx = 0
        var approxPathM = 0.0

        for (mi in 1 until messages.size) {
            val row = messages[mi] as? JsonArray ?: continue
            val mLon = row.cell(iLon)?.toLongOrNull() ?: continue
            val mLat = row.cell(iLat)?.toLongOrNull() ?: continue
            approxPathM += row.cell(iDist)?.toDoubleOrNull() ?: 0.0

            // 1. exact integer-microdegree join.
            var j = -1
            // The scan starts at startIdx, so matched vertices never move backwards. On a path
            // that revisits a point, the first occurrence at or after the previous match wins.
            for (i in startIdx until n) if (mu[i * 2] == mLon && mu[i * 2 + 1] == mLat) { j = i; break }
            if (j < 0) {
                // 2. nearest vertex ≥ startIdx within 2 m.
                var d = Double.MAX_VALUE
                for (i in startIdx until n) {
                    val dd = GeoMath.distanceM(mLat / 1e6, mLon / 1e6, lat[i], lon[i])
                    if (dd < d) { d = dd; j = i }
                }
                // A nearest vertex farther than 2 m is rejected, so the message falls through to
                // the distance fallback.
                if (d > 2.0) j = -1
            }
            // 3. distance fallback.
            if (j < 0) {
                // approxPathM is the sum of message Distance cells so far, with 0.5 m of slack for
                // rounding. For example, with cum = [0, 40, 95] and approxPathM = 95.3, vertex 2
                // is chosen. If no vertex reaches that distance, the last vertex is used.
                j = (0 until n).firstOrNull { cum[it] >= approxPathM - 0.5 } ?: last
                j = j.coerceAtLeast(startIdx)
            }
            // The row's Distance has already been added to approxPathM, so later distance
            // fallbacks still account for the skipped row.
            if (j <= startIdx) continue  // no progress past the previous matched vertex

            val raw = row.cell(iWayTags)?.trim().orEmpty()
            val tid = if (raw.isEmpty()) -1 else {
                // Identical tag strings share one tagSets entry, and tid indexes it. An empty
                // string gives -1.
                tagIndex.getOrPut(raw) { tagSets.add(parseWayTags(raw)); tagSets.lastIndex }
            }
            runs.add(TagRun(startIdx, j, tid))
            startIdx = j
            // Once the last vertex is covered, any remaining messages are ignored.
            if (startIdx >= last) break
        }

        // Any tail never covered by a message gets a default run so coverage is complete.
        if (startIdx < last) runs.add(TagRun(startIdx, last))
        return runs to tagSets
    }

    /** Cell `i` of a message row as a string, or null when the column is absent, not a primitive, or JSON null. */
    private fun JsonArray.cell(i: Int): String? = if (i in indices) (get(i) as? JsonPrimitive)?.contentOrNull else null

    /**
     * Parses a BRouter space-separated `key=value` tag string. A token without `=` is appended to the
     * preceding key's value; such a token before any key is dropped.
     */
    fun parseWayTags(raw: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        var lastKey: String? = null
        for (tok in raw.split(' ')) {
            if (tok.isEmpty()) continue
            val eq = tok.indexOf('=')
            // eq > 0 means a token starting with '=' is treated as a continuation of the previous
            // value.
            if (eq > 0) {
                lastKey = tok.substring(0, eq)
                map[lastKey] = tok.substring(eq + 1)
            } else if (lastKey != null) {
                map[lastKey] = map[lastKey] + ' ' + tok
            }
        }
        return map
    }

    /** Maps a BRouter error answer (HTTP code and body text) to a typed [RoutingException]. */
    fun classifyError(code: Int, text: String): RoutingException {
        val t = text.lowercase()
        // Branch order decides ties. For example, a 503 body mentioning "profile" is classified as
        // busy, not as a bad profile.
        return when {
            "not mapped" in t ->
                RoutingException(RoutingException.Kind.NOT_MAPPED, "A point is too far from any road or path")
            "datafile" in t && "not found" in t ->
                RoutingException(RoutingException.Kind.DATA_MISSING, "No routing data for this area")
            "island" in t || "no track found" in t || "no route" in t ->
                RoutingException(RoutingException.Kind.NO_ROUTE, "No connection found for this profile")
            "killed" in t || "timeout" in t || "watchdog" in t || code == 503 ->
                RoutingException(RoutingException.Kind.KILLED_OR_TIMEOUT, "The routing server is busy")
            "profile" in t ->
                RoutingException(RoutingException.Kind.BAD_PROFILE, "Routing profile not available")
            code == 403 ->
                RoutingException(RoutingException.Kind.UNAVAILABLE, "The routing server refused the request")
            else -> RoutingException(RoutingException.Kind.UNAVAILABLE, "Routing failed (HTTP $code)")
        }
    }
}
