package com.peldafen.sora.core.plan

/**
 * A request against BRouter's routing appservlet. It takes **lat/lon arrays** (one entry per
 * waypoint), so the full chain goes in a single request.
 *
 * Exactly one of [profile] (a custom profile, referenced by name) or [v] (a built-in routing
 * mode like "foot") selects the cost profile.
 */
data class BRouterAppRequest(
    val lats: List<Double>,
    val lons: List<Double>,
    /** Custom profile name (appservlet `profile`); null ⇒ use [v]. */
    val profile: String?,
    /** Built-in routing mode (appservlet `v`), used when no custom profile is set. */
    val v: String? = null,
    /** Appservlet `fast` flag (sent as 1/0) when no custom profile is set. */
    val fast: Boolean = false,
    /** Overall per-request time cap in seconds (appservlet `maxRunningTime`). */
    val maxRunningS: Int = 60,
) {
    /** The appservlet query parameters. */
    fun toParams(): Map<String, Any> = buildMap {
        // Waypoints pair lats and lons by index, so both lists need equal length.
        put("lats", lats.toDoubleArray())
        put("lons", lons.toDoubleArray())
        // A set profile takes precedence, and v and fast are then not sent.
        if (profile != null) put("profile", profile) else {
            // A null v falls back to "foot".
            put("v", v ?: "foot")
            put("fast", if (fast) "1" else "0")
        }
        put("trackFormat", "json")
        put("maxRunningTime", maxRunningS.toString())
    }
}
