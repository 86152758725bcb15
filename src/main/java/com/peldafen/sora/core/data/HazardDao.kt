/*
 * Room access for per-DZ map hazards and terrain grids, each keyed by dzId. replaceHazards runs
 * the delete and the insert in one transaction, so readers and the hazards flow see either the old
 * set or the new one.
 */
package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface HazardDao {
    @Query("SELECT * FROM osm_hazards WHERE dzId = :dzId")
    fun observeHazards(dzId: Long): Flow<List<OsmHazardEntity>>

    @Query("SELECT * FROM osm_hazards WHERE dzId = :dzId")
    suspend fun hazards(dzId: Long): List<OsmHazardEntity>

    /**
     * Null when the DZ has no hazard rows, including after a replace with an empty list.
     */
    @Query("SELECT MAX(fetchedAt) FROM osm_hazards WHERE dzId = :dzId")
    suspend fun hazardsFetchedAt(dzId: Long): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHazards(items: List<OsmHazardEntity>)

    @Query("DELETE FROM osm_hazards WHERE dzId = :dzId")
    suspend fun clearHazards(dzId: Long)

    /** Replace the whole hazard set for a DZ atomically. */
    @Transaction
    suspend fun replaceHazards(dzId: Long, items: List<OsmHazardEntity>) {
        // Clearing first drops rows missing from the new set, which a REPLACE insert alone would
        // keep.
        clearHazards(dzId)
        if (items.isNotEmpty()) insertHazards(items)
    }

    @Query("SELECT * FROM terrain_grids WHERE dzId = :dzId")
    suspend fun terrain(dzId: Long): TerrainGridEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTerrain(grid: TerrainGridEntity)
}
