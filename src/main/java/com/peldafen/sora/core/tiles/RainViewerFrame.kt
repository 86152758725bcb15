/*
 * A radar frame's time and the path its tile URLs embed.
 */
package com.peldafen.sora.core.tiles

import kotlinx.serialization.Serializable

@Serializable
data class RainViewerFrame(val time: Long, val path: String)
