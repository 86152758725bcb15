package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    /**
     * Points whose primary key already exists are overwritten instead of aborting the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(points: List<TrackPointEntity>)

    @Query("SELECT * FROM track_points WHERE jumpId = :jumpId ORDER BY timestampMillis")
    suspend fun forJump(jumpId: Long): List<TrackPointEntity>

    /**
     * Same ordered query, re-emitted whenever track_points changes.
     */
    @Query("SELECT * FROM track_points WHERE jumpId = :jumpId ORDER BY timestampMillis")
    fun observeForJump(jumpId: Long): Flow<List<TrackPointEntity>>
}
