package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/**
 * Which tier produced a leg. Serializable because routed legs, saved legs and the draft backstop
 * carry it; [label] is what the route detail and the routing failure notes show.
 */
@Serializable
enum class Engine(val label: String) {
    /** The BRouter app on the device, bound over AIDL (offline). */
    BROUTER_APP("BRouter app"),

    /** BRouter's web service (brouter.de). */
    BROUTER_WEB("BRouter web"),

    /** The OSRM demo server. */
    OSRM("OSRM"),

    /** A drawn straight line: a straight leg, or the fallback when no router answered. */
    STRAIGHT("Straight line"),

    /** A track or route brought in from a file, kept as it is. */
    IMPORTED("Imported"),
}
