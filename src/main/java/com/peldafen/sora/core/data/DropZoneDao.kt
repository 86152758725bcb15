/*
 * Room DAO for drop_zones, offering one-shot suspend reads and writes plus Flow queries that emit
 * again whenever the table changes.
 */
package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DropZoneDao {
    @Insert suspend fun insert(dz: DropZoneEntity): Long
    @Query("SELECT * FROM drop_zones ORDER BY name") fun observeAll(): Flow<List<DropZoneEntity>>
    @Query("SELECT * FROM drop_zones ORDER BY name") suspend fun all(): List<DropZoneEntity>
    /**
     * Emits null while no row has this id, and emits again after one is inserted.
     */
    @Query("SELECT * FROM drop_zones WHERE id = :id") fun observe(id: Long): Flow<DropZoneEntity?>
    @Query("SELECT * FROM drop_zones WHERE id = :id") suspend fun get(id: Long): DropZoneEntity?
    @Update suspend fun update(dz: DropZoneEntity)
    @Delete suspend fun delete(dz: DropZoneEntity)
}
