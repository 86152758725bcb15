package com.peldafen.sora.core.places

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.peldafen.sora.core.calc.GeoPoint

/**
 * An image pinned to the map by its four corners, in order
 * **top-left, top-right, bottom-right, bottom-left**.
 */
@Entity(tableName = "image_overlays")
data class ImageOverlayEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val filePath: String,                 // path to the image file
    val tlLat: Double, val tlLon: Double, // top-left
    val trLat: Double, val trLon: Double, // top-right
    val brLat: Double, val brLon: Double, // bottom-right
    val blLat: Double, val blLon: Double, // bottom-left
    val opacity: Float = 0.8f,
    val visible: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
) {
    /** The four corners in TL, TR, BR, BL order. (Not a stored column.) */
    val corners: List<GeoPoint>
        get() = listOf(GeoPoint(tlLat, tlLon), GeoPoint(trLat, trLon), GeoPoint(brLat, brLon), GeoPoint(blLat, blLon))
}
