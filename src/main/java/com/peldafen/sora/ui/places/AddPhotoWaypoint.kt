package com.peldafen.sora.ui.places

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.io.File

/**
 * Persist a freshly-taken camera shot as a photo waypoint: a
 * [PlaceType.WAYPOINT] named [name] and pinned at [at] (with best-effort
 * elevation), whose saved placemark then records the path of the captured
 * [file]. If the capture produced nothing, the empty file is deleted and this
 * only reports it.
 */
internal suspend fun PlacesViewModel.addPhotoWaypoint(
    file: File, name: String, at: GeoPoint, onCreated: (Long) -> Unit,
) {
    // A missing or zero-length file means the capture produced nothing; it is deleted so no empty
    // file is left behind.
    if (!file.exists() || file.length() == 0L) {
        file.delete()
        message.value = "No photo taken"
        return
    }
    // Elevation failures are swallowed, so the point is saved with a null elevation.
    val ele = runCatching { c.elevation.elevation(at) }.getOrNull()
    val id = c.places.add(
        type = PlaceType.WAYPOINT,
        name = name,
        points = listOf(PlacePoint(at.lat, at.lon, ele, System.currentTimeMillis())),
        color = "#E040FB",
    )
    // The photo path is set in a second write, after add returns the id. If the row can't be read
    // back, the waypoint is still reported as saved, but without a photo.
    val saved = c.places.get(id)
    if (saved != null) {
        // Attach the captured photo to the new waypoint
        c.places.update(saved.copy(photoPath = file.absolutePath))
    }
    message.value = "Photo waypoint saved"
    onCreated(id)
}
