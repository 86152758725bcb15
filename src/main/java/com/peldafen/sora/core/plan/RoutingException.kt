package com.peldafen.sora.core.plan

/**
 * Why a routing tier could not produce a leg, classified by [kind] so callers can react
 * to the specific failure.
 */
class RoutingException(val kind: Kind, message: String) : Exception(message) {
    /**
     * The message is free-form detail only; callers should branch on kind, as each value names one
     * distinct failure cause.
     */
    enum class Kind {
        /** Valid points, but no routable path between them. */
        NO_ROUTE,

        /** A point falls in an unmapped region. */
        NOT_MAPPED,

        /** Engine exceeded its time limit or got killed. */
        KILLED_OR_TIMEOUT,

        /** Required routing data is missing from the device. */
        DATA_MISSING,

        /** The router rejected the profile itself. */
        BAD_PROFILE,

        /** The adapter was never wired to a live engine. */
        NOT_SET_UP,

        /** The tier is not currently usable. */
        UNAVAILABLE,
    }
}
