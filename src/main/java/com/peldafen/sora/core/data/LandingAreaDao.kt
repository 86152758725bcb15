/*
 * Room access to the landing areas of one drop zone: reads keyed by dzId, either observed or
 * one-shot, plus single-row insert, update and delete.
 */
package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LandingAreaDao {
    @Query("SELECT * FROM landing_areas WHERE dzId = :dzId ORDER BY name COLLATE NOCASE")
    fun observeForDz(dzId: Long): Flow<List<LandingAreaEntity>>

    /**
     * Unlike observeForDz, this has no ORDER BY, so the order of the rows is left to SQLite.
     */
    @Query("SELECT * FROM landing_areas WHERE dzId = :dzId")
    suspend fun forDz(dzId: Long): List<LandingAreaEntity>

    @Insert
    suspend fun insert(area: LandingAreaEntity): Long

    @Update
    suspend fun update(area: LandingAreaEntity)

    @Delete
    suspend fun delete(area: LandingAreaEntity)
}
