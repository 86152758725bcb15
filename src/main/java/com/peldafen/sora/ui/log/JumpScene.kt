package com.peldafen.sora.ui.log

import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.plan.web.Jump3dData

/**
 * One jump ready for the 3-D replay: the logbook row, its track sorted by time, and the viewer
 * data built from that same track, so the panel's sample indices match the page's.
 */
data class JumpScene(
    val jump: JumpEntity,
    val track: List<TrackPointEntity>,
    val data: Jump3dData,
)
