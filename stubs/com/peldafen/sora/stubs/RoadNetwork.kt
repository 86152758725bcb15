package com.peldafen.sora.stubs

import java.util.PriorityQueue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The road network behind [BRouterStub], which stands in for BRouter's web service (brouter.de):
 * nodes with coordinates and heights, joined by ways that carry OSM tags. A test or the start
 * example builds it at run time; [route] finds the shortest path over the ways a travel mode may
 * use.
 */
class RoadNetwork {

    class Node(val lat: Double, val lon: Double, val ele: Double)

    private class Edge(val to: Int, val lengthM: Double, val tags: Map<String, String>)

    /** A found path: its nodes in order, and the tags of the way leading into each node after the first. */
    class Path(val nodes: List<Node>, val tags: List<Map<String, String>>) {
        val lengthM: Double get() = (1 until nodes.size).sumOf { distanceM(nodes[it - 1], nodes[it]) }
    }

    /** Why no path came back. */
    enum class Failure { NOT_MAPPED, NO_ROUTE }

    private val nodes = ArrayList<Node>()
    private val edges = ArrayList<MutableList<Edge>>()

    /** Adds a node and returns its id. */
    @Synchronized
    fun node(lat: Double, lon: Double, ele: Double = Double.NaN): Int {
        nodes.add(Node(lat, lon, ele))
        edges.add(mutableListOf())
        return nodes.lastIndex
    }

    /** Adds a two-way way through [ids] in order, tagged with [tags] (e.g. `highway=track`). */
    @Synchronized
    fun way(tags: Map<String, String>, vararg ids: Int): RoadNetwork = apply {
        for (i in 1 until ids.size) {
            val d = distanceM(nodes[ids[i - 1]], nodes[ids[i]])
            edges[ids[i - 1]] += Edge(ids[i], d, tags)
            edges[ids[i]] += Edge(ids[i - 1], d, tags)
        }
    }

    /**
     * Shortest path between the nodes nearest to the two positions over the ways [allowed]
     * accepts; a position farther than [snapM] from every node is not mapped.
     */
    @Synchronized
    fun route(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        allowed: (Map<String, String>) -> Boolean, snapM: Double = 500.0,
    ): Result<Path> {
        val a = nearest(fromLat, fromLon, snapM) ?: return Result.failure(RoutingFailure(Failure.NOT_MAPPED))
        val b = nearest(toLat, toLon, snapM) ?: return Result.failure(RoutingFailure(Failure.NOT_MAPPED))
        val dist = DoubleArray(nodes.size) { Double.MAX_VALUE }
        val prev = IntArray(nodes.size) { -1 }
        val prevTags = arrayOfNulls<Map<String, String>>(nodes.size)
        val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        dist[a] = 0.0
        queue += 0.0 to a
        while (queue.isNotEmpty()) {
            val (d, u) = queue.poll()
            if (d > dist[u]) continue
            if (u == b) break
            for (e in edges[u]) {
                if (!allowed(e.tags)) continue
                val nd = d + e.lengthM
                if (nd < dist[e.to]) {
                    dist[e.to] = nd; prev[e.to] = u; prevTags[e.to] = e.tags
                    queue += nd to e.to
                }
            }
        }
        if (a != b && prev[b] < 0) return Result.failure(RoutingFailure(Failure.NO_ROUTE))
        val ids = generateSequence(b) { prev[it].takeIf { p -> p >= 0 } }.toList().reversed()
        // A path needs two points; both ends on one node give that node twice.
        val path = if (ids.size == 1) listOf(ids[0], ids[0]) else ids
        return Result.success(Path(path.map { nodes[it] }, path.drop(1).map { prevTags[it] ?: emptyMap() }))
    }

    private fun nearest(lat: Double, lon: Double, snapM: Double): Int? {
        val p = Node(lat, lon, Double.NaN)
        return nodes.indices.minByOrNull { distanceM(p, nodes[it]) }?.takeIf { distanceM(p, nodes[it]) <= snapM }
    }

    class RoutingFailure(val failure: Failure) : Exception(failure.name)

    companion object {
        /** Great-circle distance in metres. */
        fun distanceM(a: Node, b: Node): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * r * asin(sqrt(h))
        }

        /** Ways open to cars: no paths, footways, steps, cycleways or tracks. */
        val CAR: (Map<String, String>) -> Boolean = {
            it["highway"] !in setOf("path", "footway", "pedestrian", "steps", "cycleway", "track", "bridleway")
        }

        /** Ways open on foot and by bike: no motorways or trunk roads. */
        val NON_MOTOR: (Map<String, String>) -> Boolean = {
            it["highway"] !in setOf("motorway", "motorway_link", "trunk", "trunk_link")
        }
    }
}
