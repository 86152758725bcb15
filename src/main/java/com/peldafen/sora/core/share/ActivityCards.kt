/*
 * Turns a saved track placemark, or a recorded jump with its track points, into an ActivityCard
 * with a title, a date subtitle, pre-formatted stats, a phase- or activity-colored route and a
 * height profile. forTrack and forJump share the helpers: dateLine builds the subtitle, clock
 * formats durations, and thin caps routes at about 2000 points and profiles at about 240 samples.
 * decodePhoto stands apart and loads a user photo at bounded size, with one path on API 28+ and
 * another below it. Beyond the constant colors, no state is kept between calls.
 */
package com.peldafen.sora.core.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds [ActivityCard]s for tracks and jumps. Stat values are pre-formatted here.
 */
object ActivityCards {

    /** Route color for track cards. */
    val ORANGE = Color.rgb(255, 122, 0)

    /** Jump route colors by phase: freefall, and canopy/landed. */
    private val FREEFALL = Color.rgb(0xFF, 0x5E, 0x3A)
    private val CANOPY = Color.rgb(0x00, 0xE5, 0xFF)

    /**
     * The timestamp counts only when positive, and null or blank extras are dropped, so a missing
     * date with a name gives just "name" and no stray separators.
     */
    private fun dateLine(ms: Long?, vararg extra: String?): String {
        val line = ms?.takeIf { it > 0 }
            ?.let { SimpleDateFormat("d MMM yyyy · HH:mm", Locale.getDefault()).format(Date(it)) }
        return listOfNotNull(line, *extra).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Seconds → "2h 05m" / "12m 30s" / "45 s"; "—" when missing or not positive. */
    fun clock(seconds: Long?): String {
        if (seconds == null || seconds <= 0) return "—"
        // Example: 7530 s gives h=2, m=5, s=30, so "2h 05m". Seconds are not shown once hours are
        // present.
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return when {
            h > 0 -> "%dh %02dm".format(h, m)
            m > 0 -> "%dm %02ds".format(m, s)
            else -> "$s s"
        }
    }

    /** Evenly samples [seq] down to [max] items, always keeping the last one. */
    private fun <T> thin(seq: List<T>, max: Int): List<T> {
        if (seq.size <= max) return seq
        // Example: 5000 items with max 2000 give step 2.5, picking indices 0, 2, 5, 7… up to 4997,
        // then appending item 4999, so the result holds max+1 items.
        val step = seq.size.toDouble() / max
        return (0 until max).map { seq[(it * step).toInt()] } + seq.last()
    }

    fun forTrack(p: PlacemarkEntity, units: UnitPrefs, who: String?): ActivityCard {
        val pts = p.points
        val st = PlaceStatsCalculator.compute(PlaceType.TRACK, pts)
        val activity = p.trackActivity ?: p.extraStats?.dominant()
        val onFoot = activity?.onFoot != false // unknown activity counts as on foot
        // Moving time falls back to total duration when it is missing or zero, and moving speed
        // falls back to average speed. The label at the Time stat follows the same test.
        val movingK = st.movingS?.takeIf { it > 0 } ?: st.durationS
        val movingMps = st.movingSpeedMps ?: st.avgSpeedMps
        val steps = p.steps?.takeIf { it > 0 }

        val stats = listOf(
            ActivityStat("Distance", Units.distance(st.lengthM, units)),
            ActivityStat(
                if ((st.movingS ?: 0) > 0) "Moving time" else "Time",
                clock(movingK),
            ),
            if (onFoot) ActivityStat("Pace", Units.pace(movingMps, units))
            else ActivityStat("Avg speed", Units.speedFromMps(movingMps, units)),
        )
        // Climb, then steps, then highest point (on foot) or max speed; null entries are dropped,
        // so the small row has zero to three stats.
        val extra = listOfNotNull(
            st.gainM?.let { ActivityStat("Climb", Units.altitudeFromMeters(it, units)) },
            steps?.let { ActivityStat("Steps", "%,d".format(it)) },
            if (onFoot) st.maxEleM?.let { ActivityStat("Highest", Units.altitudeFromMeters(it, units)) }
            else st.maxSpeedMps?.let { ActivityStat("Max speed", Units.speedFromMps(it, units)) },
        ).take(3)

        return ActivityCard(
            title = p.name?.takeIf { it.isNotBlank() } ?: (activity?.label ?: "Track"),
            subtitle = dateLine(
                pts.firstOrNull()?.t ?: p.createdAt, who,
            ),
            emoji = activity?.emoji ?: "📍",
            route = thin(pts, 2000).map { RoutePoint(it.lat, it.lon, ORANGE) },
            big = stats,
            small = extra,
            profile = thin(pts.mapNotNull { it.ele }, 240),
        )
    }

    fun forJump(
        jump: JumpEntity,
        track: List<TrackPointEntity>,
        dz: DropZoneEntity?,
        units: UnitPrefs,
        who: String?,
        url: String?,
    ): ActivityCard {
        val st = ShareStats.from(jump, track)

        // Route starts at the first freefall point, else the first canopy point,
        // else the start of the track.
        val startIdx = track.indexOfFirst { it.phase == "FREEFALL" }
            .takeIf { it >= 0 }
            ?: track.indexOfFirst { it.phase == "CANOPY" }.takeIf { it >= 0 } ?: 0
        // Points before the chosen start index are left out of the route. If no FREEFALL or CANOPY
        // phase exists, the whole track is kept.
        val span = track.drop(startIdx)

        val main = listOf(
            ActivityStat("Exit", Units.altitudeFromMeters(st.exitAltM, units)),
            ActivityStat("Freefall", clock(st.freefallS?.toLong())),
            ActivityStat("Max fall rate", Units.speedFromMps(st.maxFallMps, units)),
        )
        // Canopy and opening are always shown. The third stat is distance from target when known,
        // else glide ratio (2.47 shows as "2.5 : 1"), else nothing.
        val extra = listOfNotNull(
            ActivityStat("Canopy", clock(st.canopyS?.toLong())),
            ActivityStat("Opening", Units.altitudeFromMeters(st.deployAltM, units)),
            st.landingToTargetM?.let { ActivityStat("From target", Units.distance(it, units)) }
                ?: st.glide?.let { ActivityStat("Glide", "%.1f : 1".format(it)) },
        )

        return ActivityCard(
            title = JumpSharePayload.title(jump),
            subtitle = dateLine(jump.startedAt, dz?.name ?: jump.dzName, who),
            emoji = "🪂",
            route = thin(span, 2000).map {
                // Freefall points and canopy or landed points get their phase colors, and any
                // other phase is drawn gray.
                RoutePoint(
                    it.latitude, it.longitude,
                    when (it.phase) {
                        "FREEFALL" -> FREEFALL
                        "CANOPY", "LANDED" -> CANOPY
                        else -> Color.rgb(176, 176, 176)
                    },
                )
            },
            big = main,
            small = extra,
            // Altitude profile covers the whole recorded track, not only the trimmed route.
            profile = thin(track.map { it.aglM }, 240),
            url = url,
        )
    }

    /**
     * Decodes the photo at [uri] with its long edge capped at [maxPx]: decode-time scaling
     * via ImageDecoder on API 28+, power-of-two inSampleSize plus EXIF rotation on the
     * legacy path. Any failure returns null.
     */
    fun decodePhoto(context: Context, uri: Uri, maxPx: Int = 2160): Bitmap? = try {
        val cr = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Example: a 4000×3000 photo with maxPx 2160 has long edge 4000, so the target is
            // 2160×1620. Smaller photos decode at full size.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, uri)) { decoder, info, _ ->
                val side = maxOf(info.size.width, info.size.height)
                if (side > maxPx) {
                    decoder.setTargetSize(
                        info.size.width * maxPx / side,
                        info.size.height * maxPx / side,
                    )
                }
                // A software allocation yields a bitmap whose pixels can be read and drawn into a
                // software canvas.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // The first pass reads only the dimensions. If the stream cannot open, outWidth and
            // outHeight stay negative and the sample stays 1.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // The sample doubles while halving again still leaves the long edge at or above maxPx.
            // For 8000 px: 8000/2 ≥ 2160 gives sample 2, then 8000/4 < 2160 stops, decoding at
            // 4000 px.
            while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxPx) sample *= 2
            val bmp = cr.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return null
            // A third stream is opened for EXIF, because each earlier stream was consumed and
            // closed. If it cannot open, rotation is null and maps to 0°.
            val rotation = cr.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
            val degrees = when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // Rotation builds a new filtered bitmap. With no rotation, the decoded bitmap is
            // returned as is.
            if (degrees == 0f) bmp else Bitmap.createBitmap(
                bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(degrees) }, true,
            )
        }
    } catch (e: Throwable) {
        // Every Throwable, including out-of-memory errors, becomes null for the caller.
        null
    }
}
