/*
 * Copies the content behind a Uri into a new .mbtiles file in the app's maps folder and describes
 * it as a custom map source. Any error, including a failed copy, comes back as a failed Result
 * instead of being thrown.
 */
package com.peldafen.sora.ui.map

import android.net.Uri
import com.peldafen.sora.core.maps.MapSource
import com.peldafen.sora.core.maps.SourceKind
import java.io.File
import java.io.FileOutputStream

fun MapViewModel.importMbtilesResult(
    uri: Uri,
    displayName: String,
    overlay: Boolean,
): Result<MapSource> {
    return try {
        val dir = File(c.appContext.filesDir, "maps").apply { mkdirs() }
        // The name comes from the current time in milliseconds, so map-123.mbtiles gives the id
        // file-map-123.
        val dest = File(dir, "map-${System.currentTimeMillis()}.mbtiles")
        // openInputStream can return null; the !! turns that into an exception, which the catch
        // below returns as a failure.
        c.appContext.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(dest).use { out -> input.copyTo(out) }
        }
        Result.success(
            MapSource(
                id = "file-${dest.nameWithoutExtension}",
                name = displayName.ifBlank { "Map file" },
                kind = SourceKind.MBTILES,
                url = dest.absolutePath,
                attribution = displayName,
                maxZoom = 22,
                overlay = overlay,
                category = "Map files",
                custom = true,
            )
        )
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
