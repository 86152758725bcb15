/*
 * Checks the landing-direction and cloud-base calculators with hand-worked numbers: into-wind
 * landing and runway choice with headwind and crosswind side, and which ceiling source wins.
 */
package com.peldafen.sora.core.calc

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LandingAndCloudBaseTest {

    @Test
    fun landingFacesIntoWindOrPicksTheRunwayWithMostHeadwind() {
        val into = LandingDirectionCalculator.intoWind(250.0, 12.0)
        assertEquals(250, into.headingDeg)
        assertEquals(12.0, into.headwindKt, 1e-9)
        assertFalse(into.calm)

        // Wind from 300°: of runways 09 and 27, landing on 270° has the headwind, from the right.
        val best = LandingDirectionCalculator.bestOf(LandingDirectionCalculator.parseHeadings("90, 270"), 300.0, 10.0)
        assertEquals(270, best.headingDeg)
        // The wind is 30° off the 270° heading, so the headwind is 10 × cos 30° ≈ 8.66 kt.
        assertEquals(10.0 * Math.cos(Math.toRadians(30.0)), best.headwindKt, 1e-9)
        assertEquals(CrosswindSide.RIGHT, best.crosswindSide)
        // A 1 kt wind counts as calm.
        assertTrue(LandingDirectionCalculator.components(300.0, 1.0, 90).calm)
    }

    @Test
    fun ceilingPrefersMetarThenEstimatesOnlyUnderLowCover() {
        // 20 °C over 12 °C dew point: 8 °C spread × 410 ft.
        assertEquals(3280, CloudBaseEstimator.estimatedBaseFtAgl(20.0, 12.0))
        assertEquals(0, CloudBaseEstimator.estimatedBaseFtAgl(10.0, 11.0))
        assertEquals(2500, CloudBaseEstimator.ceilingFtAgl(3000, 500, 3280, 10))
        // With no first value and 62 as the last argument, the 3280 ft estimate is used; at 61,
        // with a first value of 0, the result is null.
        assertEquals(3280, CloudBaseEstimator.ceilingFtAgl(null, 0, 3280, 62))
        assertNull(CloudBaseEstimator.ceilingFtAgl(0, 0, 3280, 61))
    }
}
