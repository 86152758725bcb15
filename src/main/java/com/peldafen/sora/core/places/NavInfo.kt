package com.peldafen.sora.core.places

import com.peldafen.sora.core.calc.GeoPoint

/** Snapshot di navigazione verso una [NavTarget]. */
data class NavInfo(
    /** Distanza residua lungo il percorso (m) — o in linea d'aria se non c'è percorso. */
    val distanceM: Double,
    val directM: Double,
    /** Rilevamento assoluto del target (°). */
    val bearingDeg: Double,
    /** Tempo di arrivo stimato col SOG attuale (s); null se fermo. */
    val etaS: Long?,
    /** Velocità di avvicinamento lungo la direzione del target (m/s). */
    val vmgMps: Double?,
    /** Distanza dalla rotta (cross-track), solo con percorso. */
    val crossTrackM: Double?,
    /** Tratto residuo del percorso da guidare. */
    val remainingPath: List<GeoPoint>,
    val arrived: Boolean,
)
