package com.peldafen.sora.ui.log

import androidx.compose.ui.graphics.Color
import com.peldafen.sora.core.calc.JumpCompare
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.data.JumpEntity

/** One jump prepared for the comparison: colour, curves and headline stats. */
data class ComparedJump(
    val jump: JumpEntity,
    val color: Color,
    val series: JumpCompare.Series,
    val side: List<Trajectory.SidePoint>,
    val top: List<Trajectory.TopPoint>,
    val stats: JumpCompare.Stats,
) {
    /**
     * Recomputed on every read from the jump number, e.g. jumpNumber 12 gives "#12".
     */
    val label get() = "#${jump.jumpNumber}"
}
