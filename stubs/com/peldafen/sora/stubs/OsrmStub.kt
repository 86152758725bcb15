package com.peldafen.sora.stubs

import java.util.Locale

/**
 * Stand-in for the OSRM routing servers (routing.openstreetmap.de,
 * `GET /{routed-foot|routed-bike|routed-car}/route/v1/driving/{lon,lat;lon,lat}`), which can't be
 * reached here. Routes over the [RoadNetwork] it is given at run time and answers in OSRM's JSON:
 * `code`, and for "Ok" the first route's GeoJSON geometry, distance (m) and duration (s).
 */
class OsrmStub(private val network: RoadNetwork) : StubServer.Handler {

    override fun handle(request: StubServer.Request): StubServer.Response? {
        val parts = request.path.trim('/').split('/')
        // routed-foot / route / v1 / driving / coordinates
        if (parts.size != 5 || parts[1] != "route") return null
        val kmh = SPEEDS[parts[0]] ?: return null
        val points = parts[4].split(';').mapNotNull { pair ->
            val (lon, lat) = pair.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return@mapNotNull null
            lat to lon
        }
        if (points.size < 2) return answer(400, """{"code":"InvalidQuery","message":"Query string malformed"}""")
        val allowed = if (parts[0] == "routed-car") RoadNetwork.CAR else RoadNetwork.NON_MOTOR
        val nodes = ArrayList<RoadNetwork.Node>()
        for (i in 1 until points.size) {
            val path = network.route(points[i - 1].first, points[i - 1].second, points[i].first, points[i].second, allowed)
                .getOrElse { return answer(400, """{"code":"NoRoute","message":"Impossible route between points"}""") }
            nodes += if (nodes.isEmpty()) path.nodes else path.nodes.drop(1)
        }
        val distance = (1 until nodes.size).sumOf { RoadNetwork.distanceM(nodes[it - 1], nodes[it]) }
        val coords = nodes.joinToString(",") { String.format(Locale.US, "[%.6f,%.6f]", it.lon, it.lat) }
        return answer(
            200,
            String.format(
                Locale.US,
                """{"code":"Ok","routes":[{"geometry":{"type":"LineString","coordinates":[%s]},"distance":%.1f,"duration":%.1f}]}""",
                coords, distance, distance / (kmh / 3.6),
            ),
        )
    }

    private fun answer(status: Int, json: String) = StubServer.Response(status, json)

    companion object {
        const val HOST = "routing.openstreetmap.de"

        /** Travel speed (km/h) per routing profile path. */
        private val SPEEDS = mapOf("routed-foot" to 5.0, "routed-bike" to 15.0, "routed-car" to 50.0)
    }
}
