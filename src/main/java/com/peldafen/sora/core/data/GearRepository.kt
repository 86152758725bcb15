/*
 * Wraps the gear and jump DAOs of AppDatabase, mostly passing calls through, and derives service
 * statuses by feeding each rule's stored baseline plus its rig's jump count into GearCalculator
 * via statusOf. observeRuleStatuses combines the rule flow with the rig's jump-count flow, so the
 * list is recomputed when either emits, and it reads the clock at each emission. allRuleStatuses
 * does the same once, and markServiced moves a rule's baseline to the current count and time.
 */
package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.GearCalculator
import com.peldafen.sora.core.calc.ServiceStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Single place that combines rig data with current jump count to produce live service
 * statuses.
 */
class GearRepository(private val db: AppDatabase) {
    /**
     * Getters rather than stored values, so every use asks db for the DAO again.
     */
    private val dao get() = db.gearDao()
    private val jumpDao get() = db.jumpDao()

    fun observeRigs(): Flow<List<RigEntity>> = dao.observeRigs()

    fun observeRig(id: Long): Flow<RigEntity?> = dao.observeRig(id)

    suspend fun rig(id: Long): RigEntity? = dao.rig(id)

    suspend fun currentRig(): RigEntity? = dao.currentRig()

    suspend fun activeRigs(): List<RigEntity> = dao.activeRigs()

    suspend fun allRigs(): List<RigEntity> = dao.allRigs()

    fun observeComponents(rigId: Long): Flow<List<ComponentEntity>> = dao.observeComponents(rigId)

    fun observeJumpCount(rigId: Long): Flow<Int> = jumpDao.observeCountForRig(rigId)

    /** Rules for a rig, each paired with its live (computed) status. */
    fun observeRuleStatuses(
        rigId: Long,
        nowMillis: () -> Long = System::currentTimeMillis,
    ): Flow<List<RuleWithStatus>> =
        combine(dao.observeRules(rigId), jumpDao.observeCountForRig(rigId)) { rules, jumpCount ->
            rules.map { rule -> RuleWithStatus(rule, statusOf(rule, jumpCount, nowMillis())) }
        }

    /**
     * Every service rule status across all active rigs, one-shot (no flow).
     */
    suspend fun allRuleStatuses(
        nowMillis: Long = System.currentTimeMillis(),
    ): List<Pair<RigEntity, RuleWithStatus>> {
        val out = mutableListOf<Pair<RigEntity, RuleWithStatus>>()
        // Only rigs returned by activeRigs contribute; other rigs are left out even if they have
        // rules.
        for (rig in dao.activeRigs()) {
            // Read once per rig and shared by all of that rig's rules.
            val jumpCount = jumpDao.countForRig(rig.id)
            // The full rule list is fetched again for every rig and filtered by rigId; a rig with
            // no matching rules adds no pairs.
            for (rule in dao.allRules()) {
                if (rule.rigId == rig.id) {
                    // Every pair uses the same nowMillis, so date-based statuses are judged at one
                    // instant.
                    out += rig to RuleWithStatus(rule, statusOf(rule, jumpCount, nowMillis))
                }
            }
        }
        return out
    }

    suspend fun insertRig(rig: RigEntity): Long {
        // The new id goes to setActive only when currentRig finds none, so later inserts keep the
        // existing current rig.
        val id = dao.insertRig(rig)
        // First rig becomes current by default.
        if (dao.currentRig() == null) dao.setActive(id)
        return id
    }

    suspend fun updateRig(rig: RigEntity) = dao.updateRig(rig)

    suspend fun deleteRig(rig: RigEntity) = dao.deleteRig(rig)

    suspend fun setActive(rigId: Long) = dao.setActive(rigId)

    suspend fun addComponent(component: ComponentEntity): Long = dao.insertComponent(component)

    suspend fun deleteComponent(component: ComponentEntity) = dao.deleteComponent(component)

    suspend fun addRule(rule: ServiceRuleEntity): Long = dao.insertRule(rule)

    suspend fun deleteRule(rule: ServiceRuleEntity) = dao.deleteRule(rule)

    /** Reset a rule's baseline to "serviced now". */
    suspend fun markServiced(rule: ServiceRuleEntity) {
        // The new baseline takes the rig's count at this moment and the wall clock, not an
        // injectable time as the status methods do.
        val jumpCount = jumpDao.countForRig(rule.rigId)
        dao.updateRule(
            rule.copy(
                lastServiceJumpCount = jumpCount,
                lastServiceDate = System.currentTimeMillis(),
            )
        )
    }

    companion object {
        /**
         * Maps rule fields to calculator arguments and is shared by the flow and one-shot paths.
         */
        fun statusOf(rule: ServiceRuleEntity, jumpCount: Int, now: Long): ServiceStatus =
            GearCalculator.status(
                kind = rule.serviceKind,
                interval = rule.interval,
                lastServiceJumpCount = rule.lastServiceJumpCount,
                lastServiceDateMillis = rule.lastServiceDate,
                currentJumpCount = jumpCount,
                nowMillis = now,
            )
    }
}
