package com.peldafen.sora.core.plan

/** One way's OSM tags as a router reports them (`highway=track`, `surface=gravel`, …). */
typealias WayTag = Map<String, String>
