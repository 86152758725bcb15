package com.peldafen.sora.core.plan

/**
 * Per-vertex arrays share one vertex index; per-leg lists are indexed by leg.
 */
class RouteTrack(
    val lat: DoubleArray,
    val lon: DoubleArray,
    /** Cumulative along-route distance per vertex. */
    val dist: DoubleArray,
    /** Router's own elevation profile. */
    val routerEle: DoubleArray,
    /** Index into [tags] per vertex. */
    val tag: IntArray,
    /** True on vertices that lie off the routed path. */
    val offPath: BooleanArray,
    /** Leg index per vertex. */
    val leg: IntArray,
    /** Per leg, the vertex index of its anchor point. */
    val anchorAt: IntArray,
    val tags: List<Map<String, String>>,
    val legEngines: List<Engine>,
    /** Router-reported time per leg. */
    val legRouterTime: List<Double?>,
    /** Router notes per leg. */
    val legNotes: List<String?>,
) {
    /**
     * Vertex count is read from lat alone.
     */
    val n get() = lat.size
    /**
     * Empty track has no last distance, so length falls back to 0.0 rather than throwing.
     */
    val length get() = if (dist.isEmpty()) 0.0 else dist.last()
}
