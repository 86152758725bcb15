package com.peldafen.sora.ui.map

import com.peldafen.sora.core.calc.PatternPlan
import com.peldafen.sora.core.calc.PatternPlanner
import com.peldafen.sora.core.calc.SpotCalculator
import com.peldafen.sora.core.calc.SpotPlan
import com.peldafen.sora.core.calc.UpperWindsCalculator
import com.peldafen.sora.core.calc.WindFields
import com.peldafen.sora.core.calc.WindsAloftRow
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.weather.DzConditions

/**
 * What the map draws of the active drop zone's jump: the landing pattern (null without a landing
 * direction), the spot plan (null without wind samples) and the winds-aloft row nearest the exit
 * altitude, which the wind arrow shows.
 */
data class DzPlan(val pattern: PatternPlan?, val spot: SpotPlan?, val exitWind: WindsAloftRow?) {
    companion object {
        private const val FT_PER_M = 3.28084

        /**
         * The pattern as the live session plans it at its start, the spot from the same wind
         * samples and the user's spot-planner settings, and the row the Jump tab's "Winds at exit"
         * line takes.
         */
        fun of(c: DzConditions, s: Settings): DzPlan {
            val hour = c.currentHourIndex()
            val samples = UpperWindsCalculator.samplesAt(c.forecast.hourly, hour, c.dz.elevationM)
            val pattern = c.landing?.headingDeg?.let { rwy ->
                PatternPlanner.plan(c.dz.target, rwy.toDouble(), c.dz.leftHandPattern, s.canopy, WindFields.fromSamples(samples),
                    s.patternEntryFt / FT_PER_M, s.patternBaseFt / FT_PER_M, s.patternFinalFt / FT_PER_M)
            }
            val spot = SpotCalculator.plan(
                c.dz.target, samples, s.exitAltitudeFt / FT_PER_M, s.deployFt / FT_PER_M, s.defaultJumpType.fallRateMps,
                s.canopy, s.patternEntryFt / FT_PER_M, s.jumpRunAirspeedKt, s.groupSeparationM, s.openUpwindM,
            )
            return DzPlan(pattern, spot, c.windsAloft(hour, s.exitAltitudeFt).rowNear(s.exitAltitudeFt))
        }
    }
}
