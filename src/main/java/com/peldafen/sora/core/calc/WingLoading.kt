/*
 * Converts exit weight from kilograms to pounds and divides it by canopy area.
 */
package com.peldafen.sora.core.calc

object WingLoading {
    const val LB_PER_KG = 2.20462

    fun of(exitWeightKg: Double, canopySqft: Int): Double? {
        if (canopySqft <= 0 || exitWeightKg <= 0.0) return null
        // 80 kg is 176.37 lb, which over 170 sqft gives about 1.04.
        return kgToLb(exitWeightKg) / canopySqft
    }

    fun kgToLb(kg: Double): Double = kg * LB_PER_KG
}
