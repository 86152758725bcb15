/*
 * Deletes the local file whose path is stored in a map source's url.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.maps.MapSource
import java.io.File

fun MapViewModel.deleteCustomSourceFile(src: MapSource) {
    File(src.url).delete()
}
