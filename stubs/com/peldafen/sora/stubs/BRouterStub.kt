package com.peldafen.sora.stubs

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Stand-in for BRouter's web service (brouter.de, `GET /brouter?lonlats=…&profile=…&format=geojson`),
 * which can't be reached here. Routes over the [RoadNetwork] it is given at run time and answers
 * as the service does: a GeoJSON FeatureCollection whose LineString carries lon, lat and height,
 * with the `messages` table (one row per stretch of equal way tags) and `total-time` in its
 * properties; errors come back as HTTP 400 with BRouter's error text.
 */
class BRouterStub(private val network: RoadNetwork) : StubServer.Handler {

    override fun handle(request: StubServer.Request): StubServer.Response? {
        if (request.path != "/brouter") return null
        val profile = request.query["profile"].orEmpty()
        val kmh = SPEEDS[profile] ?: return error("profile $profile does not exist")
        val points = request.query["lonlats"].orEmpty().split('|').mapNotNull { pair ->
            val (lon, lat) = pair.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return@mapNotNull null
            lat to lon
        }
        if (points.size < 2) return error("we need two lat/lon points at least!")
        val allowed = if (profile.startsWith("car")) RoadNetwork.CAR else RoadNetwork.NON_MOTOR
        val nodes = ArrayList<RoadNetwork.Node>()
        val tags = ArrayList<Map<String, String>>()
        for (i in 1 until points.size) {
            val (aLat, aLon) = points[i - 1]
            val (bLat, bLon) = points[i]
            val path = network.route(aLat, aLon, bLat, bLon, allowed).getOrElse {
                return when ((it as? RoadNetwork.RoutingFailure)?.failure) {
                    RoadNetwork.Failure.NOT_MAPPED -> error("position not mapped in existing datafile")
                    else -> error("no track found at pass=0")
                }
            }
            // Consecutive legs share their joining node.
            nodes += if (nodes.isEmpty()) path.nodes else path.nodes.drop(1)
            tags += path.tags
        }
        return StubServer.Response(200, geoJson(nodes, tags, profile, kmh))
    }

    private fun geoJson(nodes: List<RoadNetwork.Node>, tags: List<Map<String, String>>, profile: String, kmh: Double): String {
        val coords = nodes.joinToString(",") { n ->
            if (n.ele.isNaN()) String.format(Locale.US, "[%.6f,%.6f]", n.lon, n.lat)
            else String.format(Locale.US, "[%.6f,%.6f,%.1f]", n.lon, n.lat, n.ele)
        }
        // One message row at the end of every stretch whose way tags stay the same.
        val rows = ArrayList<String>()
        var stretchM = 0.0
        var total = 0.0
        for (i in 1 until nodes.size) {
            val d = RoadNetwork.distanceM(nodes[i - 1], nodes[i])
            stretchM += d
            total += d
            if (i == nodes.size - 1 || tags[i] != tags[i - 1]) {
                val n = nodes[i]
                val wayTags = tags[i - 1].entries.joinToString(" ") { "${it.key}=${it.value}" }
                rows += listOf(
                    (n.lon * 1e6).roundToLong().toString(), (n.lat * 1e6).roundToLong().toString(),
                    if (n.ele.isNaN()) "" else n.ele.roundToLong().toString(), stretchM.roundToLong().toString(),
                    "1000", "0", "0", "0", "0", wayTags, "", (stretchM / (kmh / 3.6)).roundToLong().toString(), "0",
                ).joinToString(",", "[", "]") { quote(it) }
                stretchM = 0.0
            }
        }
        val header = listOf(
            "Longitude", "Latitude", "Elevation", "Distance", "CostPerKm", "ElevCost", "TurnCost",
            "NodeCost", "InitialCost", "WayTags", "NodeTags", "Time", "Energy",
        ).joinToString(",", "[", "]") { quote(it) }
        val time = (total / (kmh / 3.6)).roundToLong()
        return """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{""" +
            """"creator":"BRouter stand-in","name":"brouter_${profile}_0","track-length":"${total.roundToLong()}",""" +
            """"total-time":"$time","messages":[$header${rows.joinToString("") { ",$it" }}]},""" +
            """"geometry":{"type":"LineString","coordinates":[$coords]}}]}"""
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun error(text: String) = StubServer.Response(400, text, "text/plain")

    companion object {
        const val HOST = "brouter.de"

        /** The profiles served, with the travel speed (km/h) their times assume. */
        private val SPEEDS = mapOf(
            "hiking-mountain" to 4.0, "hiking-beta" to 4.5, "trekking" to 16.0,
            "fastbike" to 25.0, "mtb" to 14.0, "car-fast" to 60.0,
        )
    }
}
