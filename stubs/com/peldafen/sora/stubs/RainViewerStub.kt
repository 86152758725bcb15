// Stand-in for RainViewer's public weather-maps index (api.rainviewer.com), which can't be reached
// here. It builds the index from the radar frame times given to it at run time: past frames no later
// than the given clock, oldest first, each with its tile path, served from the given tile host.
package com.peldafen.sora.stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class RainViewerStub(
    /** Frame times, epoch seconds. */
    private val frameTimes: List<Long>,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val tileHost: String = "https://tilecache.rainviewer.com",
) : StubServer.Handler {

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (request.path != "/public/weather-maps.json") return null
        val t = now()
        val past = frameTimes.filter { it <= t }.sorted()
        val body = buildJsonObject {
            put("version", "2.0")
            put("generated", t)
            put("host", tileHost)
            putJsonObject("radar") {
                putJsonArray("past") {
                    past.forEach { time -> add(buildJsonObject { put("time", time); put("path", "/v2/radar/$time") }) }
                }
                putJsonArray("nowcast") {}
            }
        }
        return StubServer.Response(200, body.toString())
    }

    companion object {
        const val HOST = "api.rainviewer.com"
    }
}
