/*
 * Keeps the weather cache and drop zone tables in memory, each as a MutableStateFlow holding an
 * immutable map. Every write replaces the whole map. Each observe flow maps that state, so
 * observers get a new value after every write.
 */
package com.peldafen.sora.core.weather

import com.peldafen.sora.core.data.DropZoneDao
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.WeatherCacheDao
import com.peldafen.sora.core.data.WeatherCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** The two tables the repository reads and writes, kept in memory. */
internal class MemoryWeatherCache : WeatherCacheDao {
    private val rows = MutableStateFlow<Map<Long, WeatherCacheEntity>>(emptyMap())
    override suspend fun get(dzId: Long) = rows.value[dzId]
    /**
     * A row with the same dzId is replaced.
     */
    override suspend fun upsert(entity: WeatherCacheEntity) { rows.value = rows.value + (entity.dzId to entity) }
    override fun observe(dzId: Long): Flow<WeatherCacheEntity?> = rows.map { it[dzId] }
}

internal class MemoryDropZones : DropZoneDao {
    private val rows = MutableStateFlow<Map<Long, DropZoneEntity>>(emptyMap())
    override suspend fun insert(dz: DropZoneEntity): Long {
        // Ids start at 1 and follow the largest key, so deleting the highest row lets its id be
        // given out again.
        val id = (rows.value.keys.maxOrNull() ?: 0) + 1
        // The stored copy carries the new id; the entity passed in keeps its own.
        rows.value = rows.value + (id to dz.copy(id = id))
        return id
    }
    /**
     * Rows are sorted by name; rows with the same name keep the map's order.
     */
    override fun observeAll(): Flow<List<DropZoneEntity>> = rows.map { it.values.sortedBy { dz -> dz.name } }
    override suspend fun all() = rows.value.values.sortedBy { it.name }
    override fun observe(id: Long): Flow<DropZoneEntity?> = rows.map { it[id] }
    override suspend fun get(id: Long) = rows.value[id]
    /**
     * A row whose id is absent is added rather than rejected.
     */
    override suspend fun update(dz: DropZoneEntity) { rows.value = rows.value + (dz.id to dz) }
    override suspend fun delete(dz: DropZoneEntity) { rows.value = rows.value - dz.id }
}
