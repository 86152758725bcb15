package com.peldafen.sora.ui.map

import android.graphics.Bitmap

import androidx.compose.runtime.State

import com.peldafen.sora.core.places.ImageOverlayEntity
import com.peldafen.sora.ui.mapcore.ImageOverlay

/**
 * Builds the corner-pinned image overlays for the visible overlay entities.
 * Bitmaps are decoded downsampled to at most 2048 px and cached by path, so
 * recomposition does not decode them again. Entities whose image cannot be
 * decoded are skipped.
 */
fun collectImageOverlays(
    overlays: State<List<ImageOverlayEntity>>,
    bitmapCache: MutableMap<String, Bitmap>,
): List<ImageOverlay> = overlays.value.filter { it.visible }.mapNotNull { entity ->
    val bitmap = bitmapCache.getOrPut(entity.filePath) {
        // A failed decode returns from the mapNotNull lambda before getOrPut stores anything, so
        // the entity is skipped and decoding is retried next call.
        decodeSampledFile(entity.filePath, 2048)
            ?: return@mapNotNull null
    }
    val c = entity.corners
    // Expects at least four corners, passed in stored order.
    ImageOverlay("o${entity.id}", bitmap, c[0], c[1], c[2], c[3], entity.opacity)
}
