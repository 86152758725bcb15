package com.peldafen.sora.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached weather reading, one row per DZ. */
@Entity(tableName = "weather_cache")
data class WeatherCacheEntity(
    @PrimaryKey val dzId: Long,
    val fetchedAt: Long,
    val model: String,
    val openMeteoJson: String,
    val metarJson: String?,
    val metarIcao: String?,
    val metarDistanceKm: Double?,
)
