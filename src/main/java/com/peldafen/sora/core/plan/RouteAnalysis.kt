package com.peldafen.sora.core.plan

/** Everything the stats/elevation panel needs: the stitched track, its per-vertex series, the
 *  rollups, climbs and per-leg stats. */
class RouteAnalysis(
    val track: RouteTrack,
    val ele: DoubleArray,        // elevation per vertex
    val gradePct: DoubleArray,   // grade % per vertex
    val time: DoubleArray,       // estimated cumulative seconds per vertex
    val stats: RouteStats,
    val grades: List<Bucket>,
    val wayTypes: List<Bucket>,
    val surfaces: List<Bucket>,
    val sac: List<Bucket>,
    val climbs: List<Climb>,
    val legs: List<LegStats>,
    val eleSource: EleSource,
    val eleGapM: Double,
    val warnings: List<String>,
) {
    /**
     * Keyed on the rollup's minimum elevation. When it is null the panel treats the route as
     * having no elevation, whatever [ele] holds.
     */
    val hasElevation: Boolean get() = stats.minEle != null
}
