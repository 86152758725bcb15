package com.peldafen.sora.core.plan

/** Length, elevation and timing summary of a planned route. */
data class RouteStats(
    val lengthM: Double,
    /** Length including elevation change. */
    val length3dM: Double,
    val gainM: Double?,
    val lossM: Double?,
    val minEle: Double?,
    val maxEle: Double?,
    val minAt: Int,
    val maxAt: Int,
    val startEle: Double?,
    val endEle: Double?,
    val upM: Double,
    val downM: Double,
    val flatM: Double,
    val avgUpPct: Double?,
    val avgDownPct: Double?,
    val maxUpPct: Double?,
    val maxUpAt: Int,
    val maxDownPct: Double?,
    val maxDownAt: Int,
    val timeS: Double,
    val offPathM: Double,
)
