/*
 * Returns whatever rainViewer.fetchFrames gives, which may be null.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.tiles.RadarFrames

suspend fun MapViewModel.loadRadarFrames(): RadarFrames? = rainViewer.fetchFrames()
