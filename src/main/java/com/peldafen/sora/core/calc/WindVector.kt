package com.peldafen.sora.core.calc

import kotlin.math.cos
import kotlin.math.sin

/**
 * Horizontal wind.
 *
 * [u] is the eastward, [v] the northward component in m/s. [speed] is the vector
 * magnitude (m/s). [directionFrom] is the compass bearing the wind blows *from*
 * (meteorological convention) in degrees `[0, 360)`; calm returns `0`.
 */
data class WindVector(val u: Double, val v: Double) {

  val speed: Double get() = Math.hypot(u, v)

  /** Bearing the wind blows from, degrees clockwise from north in `[0, 360)`. */
  val directionFrom: Double
    get() {
      // A near-zero vector has no meaningful bearing.
      if (speed < 1e-9) return 0.0
      // Negating both components points the vector where the wind comes from. atan2(x, y) then
      // gives the bearing clockwise from north, so u=0, v=-5 gives 0°.
      val blowingToward = Math.toDegrees(Math.atan2(-u, -v))
      return (blowingToward + 360.0) % 360.0
    }

  operator fun plus(other: WindVector): WindVector = WindVector(u + other.u, v + other.v)
  operator fun times(factor: Double): WindVector = WindVector(u * factor, v * factor)

  companion object {
    val CALM: WindVector = WindVector(0.0, 0.0)

    /** Build from a speed (m/s) and a met "wind *from*" bearing (degrees). */
    fun fromSpeedDirection(speed: Double, directionFromDeg: Double): WindVector {
      val blowingToward = Math.toRadians(directionFromDeg)
      // Speed 10 from 90° gives u=-10, v≈0, blowing west.
      return WindVector(-speed * sin(blowingToward), -speed * cos(blowingToward))
    }

    /** Linear blend from [a] (t = 0) to [b] (t = 1). */
    fun lerp(a: WindVector, b: WindVector, t: Double): WindVector =
      WindVector(a.u + (b.u - a.u) * t, a.v + (b.v - a.v) * t)
  }
}
