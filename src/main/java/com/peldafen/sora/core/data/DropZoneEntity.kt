package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.peldafen.sora.core.calc.GeoPoint

@Entity(tableName = "drop_zones")
data class DropZoneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val elevationM: Double,
    /** Actual landing target, when it differs from the DZ reference point. */
    val targetLat: Double? = null,
    val targetLon: Double? = null,
    val landingRule: String = LandingRule.INTO_WIND.name,
    val landingHeadings: String = "",
    val phone: String = "",
    val defaultAircraft: String = "",
    /** METAR station id for this DZ. */
    val metarIcao: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Null = left-hand circuit, "RIGHT" = right-hand. See [leftHandPattern]. */
    val patternSide: String? = null,
) {
    val location: GeoPoint get() = GeoPoint(latitude, longitude)
    /**
     * Uses the DZ reference point unless both target coordinates are set; a lone latitude or
     * longitude is ignored.
     */
    val target: GeoPoint get() = if (targetLat != null && targetLon != null) GeoPoint(targetLat, targetLon) else location
    /**
     * An unrecognised stored name, including a case mismatch, falls back to INTO_WIND instead of
     * throwing.
     */
    val rule: LandingRule
        get() = runCatching { LandingRule.valueOf(landingRule) }.getOrElse { LandingRule.INTO_WIND }
    /** Any DZ without an explicit right-hand config is left-hand. */
    val leftHandPattern: Boolean get() = patternSide != "RIGHT"
}
