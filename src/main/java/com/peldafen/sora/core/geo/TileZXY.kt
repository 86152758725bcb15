package com.peldafen.sora.core.geo

/** An XYZ map-tile position. */
data class TileZXY(val z: Int, val x: Int, val y: Int)
