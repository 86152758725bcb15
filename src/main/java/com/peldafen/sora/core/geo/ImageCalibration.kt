package com.peldafen.sora.core.geo

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.LocalFrame
import kotlin.math.hypot

/**
 * Georeferencing math for calibrating a flat image onto the ground from two control points, under a
 * **scale + rotation** model (square pixels, one linear transform, no skew). The first control point
 * anchors the translation; the second fixes scale and rotation.
 */
object ImageCalibration {

    /** One control point: its pixel (u, v) on the image (v grows downward) and its ground position. */
    data class ControlPoint(
        val u: Double,
        val v: Double,
        val geo: GeoPoint,
    )

    /**
     * The image's four corners in map coords (top-left, top-right, bottom-right, bottom-left of
     * a [width]×[height] image), or null when the control points coincide on the image or on the ground.
     */
    fun corners(a: ControlPoint, b: ControlPoint, width: Int, height: Int): List<GeoPoint>? {
        val origin = a.geo
        /**
         * Flipping v makes the image axes right-handed like east/north; without it the fitted
         * rotation would be mirrored.
         */
        val i1 = a.u to -a.v   // flip the image Y (down) to Y up
        val i2 = b.u to -b.v
        val c2Enu = LocalFrame.toEN(origin, b.geo)
        val s2e = c2Enu.first
        val s2n = c2Enu.second
        val s1 = 0.0 to 0.0
        val s2 = s2e to s2n
        val dImg = (i2.first - i1.first) to (i2.second - i1.second)
        /**
         * These guards prevent dividing by lenSq = 0 and a zero scale that would collapse the
         * image to one point.
         */
        if (hypot(dImg.first, dImg.second) < 1e-9 || hypot(s2e, s2n) < 1e-6) return null
        val dSurf = (s2.first - s1.first) to (s2.second - s1.second)
        val lenSq = dImg.first * dImg.first + dImg.second * dImg.second
        // z = ground step / image step as a complex ratio: scale·cos(rotation), scale·sin(rotation).
        val zRe = (dSurf.first * dImg.first + dSurf.second * dImg.second) / lenSq
        val zIm = (dSurf.second * dImg.first - dSurf.first * dImg.second) / lenSq
        val wF = width.toDouble()
        val hF = height.toDouble()
        /**
         * The corners are pixel coordinates (0,0), (w,0), (w,h), (0,h), in that order.
         */
        return listOf(
            cornerPoint(i1, zRe, zIm, origin, 0.0, 0.0),
            cornerPoint(i1, zRe, zIm, origin, wF, 0.0),
            cornerPoint(i1, zRe, zIm, origin, wF, hF),
            cornerPoint(i1, zRe, zIm, origin, 0.0, hF),
        )
    }

    /** The ground position an image pixel lands on under the calibrated transform. */
    private fun cornerPoint(
        i1: Pair<Double, Double>,
        zRe: Double,
        zIm: Double,
        origin: GeoPoint,
        x: Double,
        y: Double,
    ): GeoPoint {
        val dx = x - i1.first
        val dv = -y - i1.second                   // Y up for the image's downward Y
        // Complex product z·(dx + i·dv): the real part is east and the imaginary part is north.
        val east = zRe * dx - zIm * dv
        val north = zRe * dv + zIm * dx
        return LocalFrame.fromEN(origin, east, north)
    }

    /**
     * Ground metres per image pixel measured between the two control points.
     * Null when their pixels coincide.
     */
    fun metresPerPixel(a: ControlPoint, b: ControlPoint): Double? {
        val imageDistance = hypot(b.u - a.u, b.v - a.v)
        if (imageDistance < 1e-9) return null
        // This equals |z| from corners, since scale is ground distance over image distance, and
        // the v flip does not change a length.
        val ground = LocalFrame.toEN(a.geo, b.geo)
        return hypot(ground.first, ground.second) / imageDistance
    }
}
