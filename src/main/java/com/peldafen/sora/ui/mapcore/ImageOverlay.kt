package com.peldafen.sora.ui.mapcore

import android.graphics.Bitmap
import com.peldafen.sora.core.calc.GeoPoint

/** Data-only georeferenced bitmap. */
data class ImageOverlay(
    val id: String,
    val bitmap: Bitmap,
    val topLeft: GeoPoint,
    val topRight: GeoPoint,
    val bottomRight: GeoPoint,
    val bottomLeft: GeoPoint,
    val opacity: Float = 0.8f,
)
