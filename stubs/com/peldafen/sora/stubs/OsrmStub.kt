// Stand-in for the FOSSGIS OSRM router (routing.openstreetmap.de), which can't be reached here. It
// routes over the roads given to it at run time: roads that share a vertex are joined, each waypoint
// snaps to the nearest vertex open to the profile (the path's first segment, e.g. "routed-foot"), and
// the shortest path (Dijkstra) is answered in OSRM's route form with GeoJSON geometry, its length and
// a duration from the profile's speed.
package com.peldafen.sora.stubs

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.PriorityQueue

class OsrmStub(
    private val roads: List<Road>,
    /** Travel speed per profile path, m/s. */
    private val speeds: Map<String, Double> = mapOf("routed-foot" to 1.4, "routed-bike" to 4.5, "routed-car" to 13.9),
) : StubServer.Handler {

    /** A road as (lat, lon) vertices, open to the given profile paths. */
    class Road(val points: List<Pair<Double, Double>>, val profiles: Set<String> = setOf("routed-foot", "routed-bike", "routed-car"))

    override fun handle(request: StubServer.Request): StubServer.Response? {
        val parts = request.path.trim('/').split('/')
        if (parts.size != 5 || parts[1] != "route") return null
        val profile = parts[0]
        val waypoints = parts[4].split(';').mapNotNull { pair ->
            val (lon, lat) = pair.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return@mapNotNull null
            lat to lon
        }
        if (waypoints.size < 2) return StubServer.Response(400, """{"code":"InvalidQuery"}""")
        val open = roads.filter { profile in it.profiles }
        val graph = HashMap<Pair<Double, Double>, MutableList<Pair<Pair<Double, Double>, Double>>>()
        open.forEach { r ->
            r.points.zipWithNext().forEach { (a, b) ->
                val d = GeoStubMath.distanceM(a.first, a.second, b.first, b.second)
                graph.getOrPut(a) { mutableListOf() } += b to d
                graph.getOrPut(b) { mutableListOf() } += a to d
            }
        }
        if (graph.isEmpty()) return StubServer.Response(200, """{"code":"NoRoute","routes":[]}""")
        val snapped = waypoints.map { (lat, lon) ->
            graph.keys.minBy { GeoStubMath.distanceM(lat, lon, it.first, it.second) }
        }
        val path = mutableListOf(snapped.first())
        var distance = 0.0
        for ((from, to) in snapped.zipWithNext()) {
            val (leg, d) = shortest(graph, from, to) ?: return StubServer.Response(200, """{"code":"NoRoute","routes":[]}""")
            path += leg.drop(1)
            distance += d
        }
        val speed = speeds[profile] ?: 1.4
        val body = buildJsonObject {
            put("code", "Ok")
            putJsonArray("routes") {
                add(buildJsonObject {
                    put("distance", distance)
                    put("duration", distance / speed)
                    putJsonObject("geometry") {
                        put("type", "LineString")
                        putJsonArray("coordinates") { path.forEach { (lat, lon) -> add(buildJsonArray { add(lon.j()); add(lat.j()) }) } }
                    }
                })
            }
        }
        return StubServer.Response(200, body.toString())
    }

    private fun Double.j() = kotlinx.serialization.json.JsonPrimitive(this)

    private fun shortest(
        graph: Map<Pair<Double, Double>, List<Pair<Pair<Double, Double>, Double>>>,
        from: Pair<Double, Double>,
        to: Pair<Double, Double>,
    ): Pair<List<Pair<Double, Double>>, Double>? {
        val dist = HashMap<Pair<Double, Double>, Double>().apply { put(from, 0.0) }
        val prev = HashMap<Pair<Double, Double>, Pair<Double, Double>>()
        val queue = PriorityQueue<Pair<Pair<Double, Double>, Double>>(compareBy { it.second }).apply { add(from to 0.0) }
        while (queue.isNotEmpty()) {
            val (v, d) = queue.poll()
            if (d > (dist[v] ?: Double.MAX_VALUE)) continue
            if (v == to) break
            graph[v].orEmpty().forEach { (w, len) ->
                val nd = d + len
                if (nd < (dist[w] ?: Double.MAX_VALUE)) { dist[w] = nd; prev[w] = v; queue += w to nd }
            }
        }
        val total = dist[to] ?: return null
        val out = generateSequence(to) { prev[it] }.toList().asReversed()
        return out to total
    }

    companion object {
        const val HOST = "routing.openstreetmap.de"
    }
}
