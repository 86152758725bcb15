/*
 * Reads and writes weather_cache rows by dzId. get gives a one-off lookup and returns null when
 * nothing matches, upsert inserts or updates, and observe follows the row as a Flow.
 */
package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WeatherCacheDao {
    @Query("SELECT * FROM weather_cache WHERE dzId = :dzId")
    suspend fun get(dzId: Long): WeatherCacheEntity?

    @Upsert
    suspend fun upsert(entity: WeatherCacheEntity)

    @Query("SELECT * FROM weather_cache WHERE dzId = :dzId")
    fun observe(dzId: Long): Flow<WeatherCacheEntity?>
}
