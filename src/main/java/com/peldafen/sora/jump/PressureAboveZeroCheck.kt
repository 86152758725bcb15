/*
 * Predicate accepting only strictly positive pressure readings; zero and negative values fail.
 */
package com.peldafen.sora.jump

internal class PressureAboveZeroCheck {
    suspend operator fun invoke(data: Float): Boolean = data > 0f
}
