package com.peldafen.sora.ui.log

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.ui.account.AppRule
import com.peldafen.sora.ui.account.eventually

/**
 * A stored jump's track, one fix a second heading north: [climb] s in the aircraft at 4000 m,
 * then freefall at 50 m/s to 1500 m, then canopy at 10 m/s ground speed and 5 m/s down to the
 * ground.
 */
internal fun jumpTrack(jumpId: Long, t0: Long = 1_717_063_200_000L, climb: Int = 5): List<TrackPointEntity> {
    val points = mutableListOf<TrackPointEntity>()
    var agl = 4000.0
    var lat = 46.0
    var t = 0
    fun add(phase: String, vs: Double, gs: Double) {
        points += TrackPointEntity(jumpId = jumpId, timeMillis = t0 + t * 1000L, latitude = lat, longitude = 7.0,
            gpsAltitudeMslM = agl + 500, aglM = agl, verticalSpeedMps = vs, groundSpeedMps = gs, phase = phase)
        t++
    }
    repeat(climb) { add("CLIMB", 0.0, 40.0); lat += 40 / 111_195.0 }
    while (agl > 1500) { add("FREEFALL", -50.0, 5.0); agl -= 50; lat += 5 / 111_195.0 }
    while (agl > 0) { add("CANOPY", -5.0, 10.0); agl -= 5; lat += 10 / 111_195.0 }
    add("LANDED", 0.0, 0.0)
    return points
}

/**
 * Waits for a node showing [text] (the database answers off the main thread) that also matches
 * [and], scrolling lazy lists towards it when it is not composed yet, and brings it into view.
 */
internal fun AppRule.shows(
    text: String,
    substring: Boolean = false,
    unmerged: Boolean = false,
    and: SemanticsMatcher? = null,
): SemanticsNodeInteraction {
    val matcher = hasText(text, substring = substring).let { if (and != null) it and and else it }
    eventually {
        onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() || run {
            val lists = onAllNodes(hasScrollToNodeAction())
            repeat(lists.fetchSemanticsNodes().size) { i -> runCatching { lists[i].performScrollToNode(matcher) } }
            false
        }
    }
    return onAllNodes(matcher, unmerged)[0].also { node -> runCatching { node.performScrollTo() } }
}

/** The first node described as [description] (icons, icon buttons). */
internal fun AppRule.described(description: String): SemanticsNodeInteraction {
    eventually { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithContentDescription(description)[0]
}
