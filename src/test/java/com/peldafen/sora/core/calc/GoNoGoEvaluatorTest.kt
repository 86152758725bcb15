/*
 * Checks GoNoGoEvaluator against one fixed set of personal limits, one rule at a time. Each case
 * changes one or two fields of a baseline input and expects NO_GO for a hard limit crossed,
 * CAUTION for a warning, GO otherwise, and UNKNOWN without data.
 */
package com.peldafen.sora.core.calc

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GoNoGoEvaluatorTest {
    private val limits = PersonalLimits(
        maxWindKt = 20, maxGustKt = 25, maxGustSpreadKt = 10, minCeilingFtAgl = 3500, minVisibilityKm = 5.0,
    )

    /**
     * Baseline: 8 kt wind gusting 10, no ceiling, 20 km visibility, code 1, rain 0 and no
     * convective station.
     */
    private fun input(
        wind: Double? = 8.0, gust: Double? = 10.0, ceiling: Int? = null, vis: Double? = 20.0,
        code: Int? = 1, rain: Int? = 0, convective: String? = null,
    ) = ConditionsInput(wind, gust, ceiling, vis, code, rain, convective)

    @Test
    fun windAboveTheLimitIsNoGoAndNearItIsCaution() {
        val over = GoNoGoEvaluator.evaluate(input(wind = 22.0, gust = 24.0), limits)
        assertEquals(GoStatus.NO_GO, over.status)
        assertEquals("Wind 22 kt > your 20 kt limit", over.reasons.first())

        // 17 kt is CAUTION but 16 kt is GO against the 20 kt limit, so the caution band starts
        // above 16 kt.
        assertEquals(GoStatus.CAUTION, GoNoGoEvaluator.evaluate(input(wind = 17.0, gust = 18.0), limits).status)
        assertEquals(GoStatus.GO, GoNoGoEvaluator.evaluate(input(wind = 16.0, gust = 18.0), limits).status)
    }

    @Test
    fun hardLimitsOtherThanWindGiveNoGo() {
        assertEquals(GoStatus.NO_GO, GoNoGoEvaluator.evaluate(input(gust = 26.0), limits).status)
        assertEquals(GoStatus.NO_GO, GoNoGoEvaluator.evaluate(input(ceiling = 3000), limits).status)
        assertEquals(GoStatus.NO_GO, GoNoGoEvaluator.evaluate(input(vis = 3.0), limits).status)
        assertEquals(GoStatus.NO_GO, GoNoGoEvaluator.evaluate(input(code = 95), limits).status)
    }

    @Test
    fun softWarningsGiveCautionAndNoDataGivesUnknown() {
        // 4000 ft clears the 3500 ft minimum, but closely enough to warn.
        assertEquals(GoStatus.CAUTION, GoNoGoEvaluator.evaluate(input(ceiling = 4000), limits).status)
        // A gust of 17 over a wind of 5 is a 12 kt spread, past the 10 kt spread limit yet below
        // the 25 kt gust limit, so it gives only a warning.
        assertEquals(GoStatus.CAUTION, GoNoGoEvaluator.evaluate(input(wind = 5.0, gust = 17.0), limits).status)
        assertEquals(GoStatus.CAUTION, GoNoGoEvaluator.evaluate(input(rain = 70), limits).status)
        val cb = GoNoGoEvaluator.evaluate(input(code = 0, convective = "EGLL"), limits)
        assertEquals(GoStatus.CAUTION, cb.status)
        assertTrue(cb.reasons.single().contains("EGLL"))
        assertEquals(GoStatus.UNKNOWN, GoNoGoEvaluator.evaluate(input(wind = null, code = null), limits).status)
    }
}
