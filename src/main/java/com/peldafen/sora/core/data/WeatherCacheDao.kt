package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Both reads return null when dzId has no row. Upsert replaces any row with the same key.
 */
@Dao
interface WeatherCacheDao {
    @Query("SELECT * FROM weather_cache WHERE dzId = :dzId")
    suspend fun get(dzId: Long): WeatherCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: WeatherCacheEntity)

    @Query("SELECT * FROM weather_cache WHERE dzId = :dzId")
    fun observe(dzId: Long): Flow<WeatherCacheEntity?>
}
