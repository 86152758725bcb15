package com.peldafen.sora.core.plan

import kotlinx.serialization.Serializable

/**
 * Which tag covers which stretch, and whether that stretch leaves the path. One run per
 * contiguous span from [start] to [end]; [tag] is -1 when the stretch carries no tag.
 */
@Serializable
data class TagRun(
    val start: Int,
    val end: Int,
    val tag: Int = -1,
    val offPath: Boolean = false,
)
