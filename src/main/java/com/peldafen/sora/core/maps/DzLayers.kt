package com.peldafen.sora.core.maps

import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.PatternPlan
import com.peldafen.sora.core.calc.SpotPlan
import com.peldafen.sora.core.calc.WindsAloftRow
import com.peldafen.sora.core.data.AreaKind
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.HazardKind
import com.peldafen.sora.core.data.LandingAreaEntity
import com.peldafen.sora.core.data.OsmHazardEntity
import com.peldafen.sora.core.data.PointsCodec
import com.peldafen.sora.core.data.points

import kotlinx.serialization.json.JsonObject

/** Builds GeoJSON FeatureCollection strings for the drop zone map layers. */
object DzLayers {

    const val GREEN = "#34C759"
    const val BLUE = "#2196F3"
    const val RED = "#FF3B30"
    const val YELLOW = "#FFD600"
    const val ORANGE = "#FF8A00"
    const val WHITE = "#FFFFFF"
    const val CYAN = "#00E5FF"

    /** Landing area polygons: LANDING green, OUT blue, HAZARD red; areas with fewer than 3 points are skipped. */
    fun areas(list: List<LandingAreaEntity>): String = GeoJson.collection(list.mapNotNull { area ->
        val pts = area.points
        // A polygon needs at least 3 distinct vertices; shorter outlines are dropped here rather
        // than drawn as lines.
        if (pts.size < 3) null else GeoJson.polygon(
            pts,
            mapOf(
                "color" to when (area.areaKind) {
                    AreaKind.LANDING -> GREEN
                    AreaKind.OUT -> BLUE
                    AreaKind.HAZARD -> RED
                },
                "fillOpacity" to 0.30, "width" to 3, "label" to area.name, "id" to "area-${area.id}",
            ),
        )
    })

    /** OSM hazards: closed areas and other lines blue, power lines red with a label. */
    fun hazards(list: List<OsmHazardEntity>): String = GeoJson.collection(
        list.filter { it.pointsJson != "[]" }.mapNotNull { hazard ->
            val pts = PointsCodec.decode(hazard.pointsJson)
            when {
                // A closed hazard with only 2 points fails this check and is drawn by the line
                // branch below.
                hazard.closed && pts.size >= 3 -> GeoJson.polygon(pts, mapOf("color" to BLUE, "fillOpacity" to 0.25, "width" to 2))
                // A single point can't make a line, so it maps to null and mapNotNull drops it.
                pts.size >= 2 -> GeoJson.line(
                    pts,
                    if (hazard.hazardKind == HazardKind.POWER_LINE)
                        mapOf("color" to RED, "width" to 3.5, "label" to "⚡")
                    else mapOf("color" to BLUE, "width" to 3),
                )
                else -> null
            }
        },
    )

    /** DZ location (blue), target (orange), pattern entry (yellow), exit (green) and opening point (purple). */
    fun markers(
        dz: DropZoneEntity?,
        pattern: PatternPlan?,
        spot: SpotPlan?,
        showPattern: Boolean,
        showSpot: Boolean,
    ): String {
        val feats = mutableListOf<JsonObject>()
        if (dz != null) {
            feats += GeoJson.point(dz.location, mapOf("color" to BLUE, "radius" to 8, "label" to dz.name))
            // The target marker appears only when the drop zone has a target latitude set.
            if (dz.targetLat != null) {
                feats += GeoJson.point(dz.target, mapOf("color" to ORANGE, "radius" to 7, "label" to "Target"))
            }
        }
        if (showPattern && pattern != null) {
            feats += GeoJson.point(pattern.entry, mapOf("color" to YELLOW, "radius" to 6, "label" to "Pattern entry"))
        }
        if (showSpot && spot != null) {
            feats += GeoJson.point(spot.exitPoint, mapOf("color" to GREEN, "radius" to 7, "label" to "Exit"))
            feats += GeoJson.point(spot.openingPoint, mapOf("color" to "#9C27B0", "radius" to 6, "label" to "Open"))
        }
        return GeoJson.collection(feats)
    }

    /** Pattern outline and jump run line (white). */
    fun dashed(pattern: PatternPlan?, spot: SpotPlan?, showPattern: Boolean, showSpot: Boolean): String {
        val feats = mutableListOf<JsonObject>()
        if (showPattern && pattern != null) {
            feats += GeoJson.line(pattern.points, mapOf("color" to WHITE, "width" to 4))
        }
        if (showSpot && spot != null) {
            // Jump run line: 3 km either side of the exit point along the run heading.
            val behind = GeoMath.destination(spot.exitPoint, (spot.jumpRunHeadingDeg + 180) % 360, 3000.0)
            val ahead = GeoMath.destination(spot.exitPoint, spot.jumpRunHeadingDeg, 3000.0)
            // The line spans 6 km in total, from 3 km behind the exit point to 3 km past it.
            feats += GeoJson.line(listOf(behind, ahead), mapOf("color" to WHITE, "width" to 2.5, "opacity" to 0.8))
        }
        return GeoJson.collection(feats)
    }

    /**
     * Wind arrow at [target] for [windRow], and with the spot shown the drop window and the
     * exit-to-opening line.
     */
    fun overlay(target: GeoPoint?, windRow: WindsAloftRow?, spot: SpotPlan?, showWind: Boolean, showSpot: Boolean): String {
        val feats = mutableListOf<JsonObject>()
        // At zero speed the direction is meaningless, so no arrow is drawn.
        if (showWind && target != null && windRow != null && windRow.speedKt > 0) {
            feats += windArrow(target, windRow)
        }
        if (showSpot && spot != null) {
            val w0 = spot.windowStart
            val w1 = spot.windowEnd
            // The drop window is drawn only when both of its ends are known. The track line below
            // does not depend on it.
            if (w0 != null && w1 != null) {
                feats += GeoJson.line(listOf(w0, w1), mapOf("color" to GREEN, "width" to 10, "opacity" to 0.85)) // drop window
            }
            feats += GeoJson.line(listOf(spot.exitPoint, spot.openingPoint), mapOf("color" to YELLOW, "width" to 4)) // skydive track
        }
        return GeoJson.collection(feats)
    }

    /**
     * Wind shaft pointing where the wind blows *to* (opposite of [WindsAloftRow.directionDeg]), 150–2000 m
     * long (40 m/kt, clamped). Shaft + two arrowhead strokes as 2 LineString features.
     */
    fun windArrow(target: GeoPoint, row: WindsAloftRow): List<JsonObject> {
        // For example, 10 kt gives 400 m. 2 kt gives 80 m, which is raised to 150 m. 60 kt gives
        // 2400 m, which is capped at 2000 m.
        val length = (row.speedKt * 40.0).coerceIn(150.0, 2000.0)
        // The tip sits upwind, toward directionDeg. The shaft runs from the tip to the target, so
        // the head ends up at the target and points downwind.
        val tip = GeoMath.destination(target, row.directionDeg.toDouble(), length)
        // This is the reciprocal heading, the way the wind blows. For example, wind from 270 blows
        // toward 90.
        val blowing = (row.directionDeg + 180.0) % 360.0
        // The head strokes are 18% of the shaft length, so a 400 m shaft gets 72 m wings.
        val head = length * 0.18
        // Each wing trails 30° off the shaft behind the head. For wind from 270, the wings lie at
        // 240 and 300.
        val leftWing = GeoMath.destination(target, (150.0 + blowing) % 360.0, head)
        val rightWing = GeoMath.destination(target, (210.0 + blowing) % 360.0, head)
        val wind = mapOf("color" to CYAN, "width" to 5)
        return listOf(
            GeoJson.line(listOf(tip, target), wind),
            GeoJson.line(listOf(leftWing, target, rightWing), wind),
        )
    }

    /** GPS track as a single line (orange by default); fewer than 2 points gives an empty collection. */
    fun track(points: List<GeoPoint>, color: String = ORANGE): String =
        if (points.size < 2) GeoJson.EMPTY else GeoJson.collection(listOf(GeoJson.line(points, mapOf("color" to color, "width" to 4))))

    /** The in-progress manual outline: a line through the tapped vertices (closed
     *  once ≥ 3) + a dot per vertex. No points gives an empty collection. */
    fun draw(points: List<GeoPoint>): String {
        if (points.isEmpty()) return GeoJson.EMPTY
        val feats = mutableListOf<JsonObject>()
        if (points.size >= 2) {
            // Repeating the first vertex closes the outline once it can form an area. With 2
            // points it stays a single segment.
            val ring = if (points.size >= 3) points + points.first() else points
            feats += GeoJson.line(ring, mapOf("color" to YELLOW, "width" to 4))
        }
        points.forEach { feats += GeoJson.point(it, mapOf("color" to YELLOW, "radius" to 5)) }
        return GeoJson.collection(feats)
    }
}
