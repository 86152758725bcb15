/*
 * Copies picked elevation tile files into the elevation store's HGT directory. Each success
 * increments ok, and each rejected display name is appended to bad. Each URI is handled on its
 * own, so one failed file does not stop the others. The caller reads both accumulators after
 * execute returns.
 */
package com.peldafen.sora.ui.map

import android.net.Uri
import android.provider.OpenableColumns
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.Dem
import java.io.File
import kotlin.jvm.internal.Ref

class HgtImporter(
    private val uris: List<Uri>,
    private val bad: ArrayList<String>,
    private val model: MapViewModel,
    private val ok: Ref.IntRef,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun execute() {
        uris.forEach { uri ->
            val name = runCatching {
                model.c.appContext.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null,
                )?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: (uri.lastPathSegment ?: "")
            val corner = Dem.hgtCorner(name)
            if (corner == null) {
                bad += name; return@forEach
            }
            // The stored name is rebuilt from the corner shifted by half a degree, so it follows
            // hgtName's format rather than the picked file's name.
            val dest = File(
                model.c.elevation.hgtDir,
                Dem.hgtName(GeoPoint(corner.first + 0.5, corner.second + 0.5)) + ".hgt",
            )
            // The copy goes to a .part file first, so a half-written tile never appears under the
            // final name.
            val tmp = File(dest.path + ".part")
            runCatching {
                model.c.appContext.contentResolver.openInputStream(uri)!!
                    .use { input -> tmp.outputStream().use { input.copyTo(it) } }
                // Size must match a known HGT side and the copy must replace the tile; otherwise
                // the copy is deleted and reported bad.
                if (Dem.hgtSide(tmp.length()) != null && tmp.renameTo(dest)) {
                    ok.element++
                } else {
                    tmp.delete(); bad.add(name)
                }
            }.onFailure { tmp.delete(); bad += name }
        }
    }

}
