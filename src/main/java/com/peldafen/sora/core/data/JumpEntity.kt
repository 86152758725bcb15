package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room entity representing a single logged parachute descent.
 *
 * Sign-off, GPS landing, and wind-aloft JSON are first-class fields so the
 * journal keeps everything about a jump in one row. Aircraft and DZ names
 * are stored as raw strings on every jump.
 *
 * The [shareId], [shareVisibility], [shareUrl], [sharedAt], [shareSyncedAt]
 * columns track whether this jump is published.
 */
@Entity(
    tableName = "jumps",
    indices = [
        Index("startedAt"), Index("rigId"), Index("dzId"),
        Index(value = ["shareId"], unique = true),
    ],
)
data class JumpEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val jumpNumber: Int,
    val startedAt: Long, // epoch millis
    val dzId: Long? = null, // id of DZ if picked from directory
    val dzName: String = "", // always a string snapshot, even if dzId > 0
    val aircraft: String = "",
    val jumpType: String = "Belly",
    val rigId: Long? = null,
    val exitAltitudeFt: Int? = null,
    val deployAltitudeFt: Int? = null,
    val freefallSeconds: Int? = null,
    val canopySeconds: Int? = null,
    val maxDescentRateMps: Double? = null,
    val landingLat: Double? = null,
    val landingLon: Double? = null,
    val distanceToTargetM: Double? = null,
    val cutaway: Boolean = false,
    val notes: String = "",
    val photoUris: String = "", // newline-separated paths / URIs
    val windsAloftJson: String? = null, // serialized winds-aloft data

    // Draft-mode support: "Enter now, fill details later".
    val isDraft: Boolean = false,
    val source: String = "MANUAL",

    // Optional jumper sign-off.
    val signatureName: String? = null,
    val signatureLicence: String? = null,
    val signaturePath: String? = null, // path to the stored signature image

    // Observed canopy ground speed in m/s.
    val canopyAirspeedMps: Double? = null,
    /** Observed steady canopy sink speed in m/s. */
    val canopyDescentMps: Double? = null,

    // ── Sharing metadata ────────────────────────────────────────────────
    //
    // All null until the jump is shared. [shareVisibility] holds the
    // visibility of the latest publish, e.g. "PRIVATE" / "UNLISTED" / "PUBLIC".

    val shareId: String? = null,
    val shareVisibility: String? = null,
    val shareUrl: String? = null,
    val sharedAt: Long? = null, // epoch millis — first successful publish
    val shareSyncedAt: Long? = null, // epoch millis — last successful sync
)
