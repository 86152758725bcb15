package com.peldafen.sora.core.geo

// 3 travel modes for point→point routing.
enum class RouteProfile(val label: String, val path: String) {
    /**
     * Each mode pairs a display label with its own path value.
     */
    FOOT("On foot", "routed-foot"),
    BIKE("Bike", "routed-bike"),
    CAR("Car", "routed-car"),
}
