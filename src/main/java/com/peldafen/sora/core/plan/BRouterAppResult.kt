package com.peldafen.sora.core.plan

/**
 * Parses the BRouter Android app's routing result into a [RoutedLeg].
 *
 *  * success — a GeoJSON FeatureCollection or a GPX track;
 *  * failure — the bare exception string in the result message, classified into a
 *    [RoutingException] and otherwise shared with the servers' error classification.
 */
object BRouterAppResult {

    /** Parses the app's result: GeoJSON or GPX, whichever it handed back, else throws. */
    fun parse(result: String?): RoutedLeg {
        val text = result?.trim()
            ?: throw RoutingException(RoutingException.Kind.UNAVAILABLE, "The BRouter app returned nothing")
        return when {
            // The first non-blank character picks the format.
            text.startsWith("{") -> BRouterGeoJson.parse(text, Engine.BROUTER_APP)
            text.startsWith("<") -> gpx(text)
            else -> throw classify(text)
        }
    }

    /**
     * Maps the exception string the app hands back to a [RoutingException]: a missing profile,
     * an unfinished setup, or a missing data tile (named when the message carries it); anything
     * else goes through the shared error classification.
     */
    fun classify(message: String): RoutingException {
        val text = message.lowercase()
        return when {
            "does not exist" in text && "profile" in text ->
                RoutingException(RoutingException.Kind.BAD_PROFILE, "Profile missing in the BRouter app")

            "service config" in text || "null/brouter" in text ->
                RoutingException(
                    RoutingException.Kind.NOT_SET_UP,
                    "Open the BRouter app once to finish its setup",
                )

            "datafile" in text && "not found" in text -> {
                // The tile is read from the original message, not the lowercased copy, so
                // "E5_N45.rd5" yields "E5_N45" with its case kept.
                val tile = Regex("""([EW]\d+_[NS]\d+)\.rd5""", RegexOption.IGNORE_CASE)
                    .find(message)?.groupValues?.get(1)
                RoutingException(
                    RoutingException.Kind.DATA_MISSING,
                    "Download ${tile ?: "this area"} in the BRouter app for offline routing",
                )
            }

            else -> BRouterGeoJson.classifyError(400, message)
        }
    }

    /**
     * Parses BRouter's GPX export from its trkpt/ele elements; a missing elevation becomes NaN.
     */
    fun gpx(text: String): RoutedLeg {
        // Both trkpt attribute orders are accepted.
        val latLon = Regex("""<trkpt\s+lat="([-0-9.]+)"\s+lon="([-0-9.]+)"\s*>(?:\s*<ele>([-0-9.]+)</ele>)?""")
        val lonLat = Regex("""<trkpt\s+lon="([-0-9.]+)"\s+lat="([-0-9.]+)"\s*>(?:\s*<ele>([-0-9.]+)</ele>)?""")
        val lats = mutableListOf<Double>()
        val lons = mutableListOf<Double>()
        val eles = mutableListOf<Double>()

        fun collect(match: MatchResult, latGroup: Int, lonGroup: Int) {
            lats.add(match.groupValues[latGroup].toDouble())
            lons.add(match.groupValues[lonGroup].toDouble())
            // Group 3 is empty when a point has no ele element, which gives NaN.
            eles.add(match.groupValues[3].toDoubleOrNull() ?: Double.NaN)
        }
        latLon.findAll(text).forEach { collect(it, 1, 2) }
        // The lon-first pattern runs only when the lat-first pattern found no points, so a file
        // that mixes both orders keeps just its lat-first points.
        if (lats.isEmpty()) lonLat.findAll(text).forEach { collect(it, 2, 1) }

        // A leg needs at least two points; zero or one matched trkpt means no route.
        if (lats.size < 2) {
            throw RoutingException(RoutingException.Kind.NO_ROUTE, "No route found")
        }
        return RoutedLeg(
            engine = Engine.BROUTER_APP,
            lat = lats.toDoubleArray(),
            lon = lons.toDoubleArray(),
            ele = eles.toDoubleArray(),
            runs = listOf(TagRun(start = 0, end = lats.size - 1)),
        )
    }
}
