package com.peldafen.sora.core.plan

/** Where a route analysis took its heights from; [label] is shown on the route detail. */
enum class EleSource(val label: String) {
    /** No height known anywhere along the route. */
    NONE("none"),

    /** The terrain model only. */
    TERRAIN("terrain model"),

    /** The router's own heights only. */
    ROUTER("router"),

    /** Terrain where it was available, the router's heights elsewhere. */
    MIXED("terrain model and router"),
}
