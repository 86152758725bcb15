package com.peldafen.sora.ui.profile

import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.data.JumpEntity

/** A logged jump paired with its side and top trajectory points. */
data class JumpTrajectory(
    val jump: JumpEntity,
    val side: List<Trajectory.SidePoint>,
    val top: List<Trajectory.TopPoint>,
)
