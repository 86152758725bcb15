package com.peldafen.sora.jump

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phase rules a live jump rests on, fed 1 Hz samples as the session's tick does. */
class JumpPhaseDetectorTest {

    private class Feed(val detector: JumpPhaseDetector = JumpPhaseDetector()) {
        var t = 0L
        var agl = 0.0
        val transitions = mutableListOf<JumpPhase>()

        /** [seconds] samples at vertical speed [vs] (m/s) and ground speed [gs]. */
        fun run(seconds: Int, vs: Double, gs: Double = 0.0) = repeat(seconds) {
            t += 1000
            agl = (agl + vs).coerceAtLeast(0.0)
            detector.update(JumpSample(t, agl, vs, gs))?.let { transitions += it }
        }
    }

    @Test
    fun fullJumpGoesThroughEveryPhaseAndSummarises() {
        val f = Feed()
        f.run(5, 0.0)
        f.run(800, 5.0, 40.0)     // climb to 4000 m
        f.run(60, -50.0, 40.0)    // freefall to 1000 m
        f.run(195, -5.0, 8.0)     // canopy to 25 m
        f.run(5, -5.0, 1.0)       // flare to the ground
        f.run(15, 0.0)            // standing still
        assertEquals(listOf(JumpPhase.CLIMB, JumpPhase.FREEFALL, JumpPhase.CANOPY, JumpPhase.LANDED), f.transitions)

        val s = f.detector.summary()
        assertTrue(s.exitDetected && s.canopyDeployed && s.isJump())
        assertEquals(4000.0, s.exitAglM!!, 1.0)
        // The deploy is back-dated to where the descent slowed, not to where the hold completed.
        assertEquals(1000.0, s.deployAglM!!, 10.0)
        assertEquals(61, s.freefallSeconds)
        assertEquals(50.0, s.maxDescentRateMps, 0.01)
        assertEquals(200, s.canopySeconds)
    }

    @Test
    fun hopCountsAsJumpWithoutFreefall() {
        val f = Feed()
        f.run(300, 5.0, 40.0)     // climb to 1500 m
        f.run(320, -5.0, 10.0)    // canopy straight out of the aircraft
        f.run(15, 0.0)
        assertEquals(listOf(JumpPhase.CLIMB, JumpPhase.CANOPY, JumpPhase.LANDED), f.transitions)
        val s = f.detector.summary()
        assertFalse(s.exitDetected)
        assertTrue(s.isJump())
        assertEquals(0, s.freefallSeconds)
    }

    @Test
    fun rideDownIsNoJump() {
        val f = Feed()
        f.run(200, 5.0, 40.0)     // climb to 1000 m
        f.run(200, -5.0, 40.0)    // the aircraft lands with the jumper (too fast for a canopy)
        f.run(25, 0.0)
        assertEquals(listOf(JumpPhase.CLIMB, JumpPhase.LANDED), f.transitions)
        assertFalse(f.detector.summary().isJump())
    }
}
