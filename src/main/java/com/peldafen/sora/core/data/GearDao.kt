package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GearDao {
    /**
     * Archived rigs come last here and are hidden in activeRigs; allRigs sorts them in by name.
     */
    @Query("SELECT * FROM rigs ORDER BY archived, name")
    fun observeRigs(): Flow<List<RigEntity>>

    @Query("SELECT * FROM rigs WHERE archived = 0 ORDER BY name")
    suspend fun activeRigs(): List<RigEntity>

    @Query("SELECT * FROM rigs ORDER BY name")
    suspend fun allRigs(): List<RigEntity>

    @Query("SELECT * FROM rigs WHERE id = :id")
    fun observeRig(id: Long): Flow<RigEntity?>

    @Query("SELECT * FROM rigs WHERE id = :id")
    suspend fun rig(id: Long): RigEntity?

    @Query("SELECT * FROM rigs WHERE isActive = 1 AND archived = 0 LIMIT 1")
    suspend fun currentRig(): RigEntity?

    @Insert
    suspend fun insertRig(rig: RigEntity): Long

    @Update
    suspend fun updateRig(rig: RigEntity)

    @Delete
    suspend fun deleteRig(rig: RigEntity)

    /**
     * One statement sets the given rig current and clears every other, archived ones included, so
     * at most one rig is current; an unknown id leaves none current.
     */
    @Query("UPDATE rigs SET isActive = CASE WHEN id = :rigId THEN 1 ELSE 0 END")
    suspend fun setActive(rigId: Long)

    @Query("SELECT * FROM rig_components WHERE rigId = :rigId ORDER BY name")
    fun observeComponents(rigId: Long): Flow<List<ComponentEntity>>

    @Insert
    suspend fun insertComponent(component: ComponentEntity): Long

    @Delete
    suspend fun deleteComponent(component: ComponentEntity)

    @Query("SELECT * FROM service_rules")
    fun observeAllRules(): Flow<List<ServiceRuleEntity>>

    @Query("SELECT * FROM service_rules WHERE rigId = :rigId ORDER BY label")
    fun observeRules(rigId: Long): Flow<List<ServiceRuleEntity>>

    @Query("SELECT * FROM service_rules")
    suspend fun allRules(): List<ServiceRuleEntity>

    @Insert
    suspend fun insertRule(rule: ServiceRuleEntity): Long

    @Update
    suspend fun updateRule(rule: ServiceRuleEntity)

    @Delete
    suspend fun deleteRule(rule: ServiceRuleEntity)
}
