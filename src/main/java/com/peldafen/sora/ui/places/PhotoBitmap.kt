/*
 * Loads a photo by passing the path and 1600 to decodeSampledFile; the result may be null.
 */
package com.peldafen.sora.ui.places

import android.graphics.Bitmap

import com.peldafen.sora.ui.map.decodeSampledFile

internal suspend fun loadPhotoBitmap(path: String): Bitmap? = decodeSampledFile(path, 1600)
