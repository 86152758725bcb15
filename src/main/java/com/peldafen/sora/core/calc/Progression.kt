/*
 * Maps a total jump count onto an ordered list of licence milestones and keeps a separate list of
 * skill milestones that have no jump threshold. licenceStatus scans LICENCES by threshold, so that
 * list must stay in ascending order for current and next to agree. accurateLandings counts logged
 * landing distances within a radius.
 */
package com.peldafen.sora.core.calc

/**
 * Licence and skills progression. The jump-count thresholds are typical figures used as
 * starting points, not authoritative licensing rules.
 */
object Progression {

    val LICENCES = listOf(
        Milestone("lic_a", "A licence", 25, "Typical minimum 25 jumps plus a signed proficiency card"),
        Milestone("lic_b", "B licence", 50, "Typical minimum 50 jumps, accuracy and water training"),
        Milestone("lic_c", "C licence", 200, "Typical minimum 200 jumps"),
        Milestone("lic_d", "D licence", 500, "Typical minimum 500 jumps"),
    )

    val SKILLS = listOf(
        Milestone("skill_pack", "Pack your own main", null, "Signed off by an instructor or rigger"),
        Milestone("skill_spot", "Spot the aircraft", null, "Choose the exit point from the winds"),
        Milestone("skill_hop", "Hop & pop", null, "Low exit with immediate deployment"),
        Milestone("skill_canopy", "Canopy course", null, "Formal canopy piloting course"),
        Milestone("skill_water", "Water landing training", null, "Equipment and procedures"),
        Milestone("skill_accuracy", "Accuracy: 10 landings within 20 m", null, "Tracked automatically from your log"),
        Milestone("skill_group", "Group exits & separation", null, "Exit order and separation on jump run"),
        Milestone("skill_night", "Night jump", null, "With instructor supervision"),
    )

    /**
     * current is null below 25 jumps, and next and jumpsToNext are null from 500 jumps on.
     */
    data class Status(val current: Milestone?, val next: Milestone?, val jumpsToNext: Int?)

    fun licenceStatus(totalJumps: Int): Status {
        // A null requirement counts as 0 and so is always met; at 60 jumps this picks the B
        // licence.
        val current = LICENCES.lastOrNull { (it.jumpsRequired ?: 0) <= totalJumps }
        val next = LICENCES.firstOrNull { (it.jumpsRequired ?: 0) > totalJumps }
        // At 60 jumps, next is the C licence and 200 − 60 gives 140 jumps to go.
        return Status(current, next, next?.jumpsRequired?.minus(totalJumps))
    }

    /** Automatic accuracy stat: landings within [radiusM] of the reference point. */
    fun accurateLandings(distances: List<Double>, radiusM: Double = 20.0) = distances.count { it <= radiusM }
}
