@file:JvmName("WindVectorKt")

package com.peldafen.sora.core.calc

import kotlin.math.abs

/**
 * Smallest absolute angular separation between two bearings, in `[0, 180]`
 * degrees. Handles wrap-around (e.g. 350° vs 10° → 20°).
 */
fun angularDifference(a: Double, b: Double): Double {
  // +540 keeps the operand positive, since % keeps the dividend's sign. For 350 and 10: 160−180 →
  // 20.
  val raw = ((a - b) % 360.0 + 540.0) % 360.0 - 180.0
  return abs(raw)
}
