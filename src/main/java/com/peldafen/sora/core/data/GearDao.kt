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
     * Retired rigs are hidden here and in activeRigs; allRigs includes them.
     */
    @Query("SELECT * FROM rig WHERE retired = 0 ORDER BY name")
    fun observeRigs(): Flow<List<RigEntity>>

    @Query("SELECT * FROM rig WHERE retired = 0 ORDER BY name")
    suspend fun activeRigs(): List<RigEntity>

    @Query("SELECT * FROM rig ORDER BY name")
    suspend fun allRigs(): List<RigEntity>

    @Query("SELECT * FROM rig WHERE id = :id")
    fun observeRig(id: Long): Flow<RigEntity?>

    @Query("SELECT * FROM rig WHERE id = :id")
    suspend fun rig(id: Long): RigEntity?

    @Query("SELECT * FROM rig WHERE current = 1 LIMIT 1")
    suspend fun currentRig(): RigEntity?

    @Insert
    suspend fun insertRig(rig: RigEntity): Long

    @Update
    suspend fun updateRig(rig: RigEntity)

    @Delete
    suspend fun deleteRig(rig: RigEntity)

    /**
     * One statement sets the given rig current and clears every other, retired ones included, so
     * at most one rig is current; an unknown id leaves none current.
     */
    @Query("UPDATE rig SET current = CASE WHEN id = :rigId THEN 1 ELSE 0 END")
    suspend fun setActive(rigId: Long)

    @Query("SELECT * FROM component WHERE rigId = :rigId ORDER BY category, name")
    fun observeComponents(rigId: Long): Flow<List<ComponentEntity>>

    @Insert
    suspend fun insertComponent(component: ComponentEntity): Long

    @Delete
    suspend fun deleteComponent(component: ComponentEntity)

    @Query("SELECT * FROM service_rule ORDER BY kind, name")
    fun observeAllRules(): Flow<List<ServiceRuleEntity>>

    /**
     * Only RIG-kind rules match, since itemId is compared against a rig id here.
     */
    @Query("SELECT * FROM service_rule WHERE itemId = :rigId AND kind = 'RIG'")
    fun observeRules(rigId: Long): Flow<List<ServiceRuleEntity>>

    @Query("SELECT * FROM service_rule ORDER BY kind, name")
    suspend fun allRules(): List<ServiceRuleEntity>

    @Insert
    suspend fun insertRule(rule: ServiceRuleEntity): Long

    @Update
    suspend fun updateRule(rule: ServiceRuleEntity)

    @Delete
    suspend fun deleteRule(rule: ServiceRuleEntity)
}
