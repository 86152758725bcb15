package com.peldafen.sora.core.share

import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity

/**
 * The plain inputs for a jump's share card.
 */
data class CardInput(
    val jump: JumpEntity,
    val track: List<TrackPointEntity>,
    val dz: DropZoneEntity?,
    val units: UnitPrefs,
    val url: String?,
    val jumper: String?,
)
