package com.peldafen.sora.core.plan

/** A per-tag-class distance bucket. */
data class Bucket(val cls: TagClass, val meters: Double)
