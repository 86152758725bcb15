package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    /**
     * A point whose primary key already exists aborts the batch; new points carry id 0 and get a
     * fresh key.
     */
    @Insert
    suspend fun insertAll(points: List<TrackPointEntity>)

    @Query("SELECT * FROM track_points WHERE jumpId = :jumpId ORDER BY timeMillis")
    suspend fun forJump(jumpId: Long): List<TrackPointEntity>

    /**
     * Same ordered query, re-emitted whenever track_points changes.
     */
    @Query("SELECT * FROM track_points WHERE jumpId = :jumpId ORDER BY timeMillis")
    fun observeForJump(jumpId: Long): Flow<List<TrackPointEntity>>
}
