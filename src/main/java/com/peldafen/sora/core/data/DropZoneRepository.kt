/*
 * Combines the drop zone and landing area DAOs with settings into one repository. The active drop
 * zone is not a column on the entity; it is the activeDzId held in settings. Reads of the active
 * DZ therefore go through settings, and create, delete and setActive write that id. Creating and
 * refreshing a DZ looks up elevation from Open-Meteo on the IO dispatcher before writing the row.
 * Landing areas belong to a DZ id, and their outline is stored as JSON produced by PointsCodec.
 */
package com.peldafen.sora.core.data

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.weather.OpenMeteoClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.withContext

/**
 * Repository for the user's drop zones and their landing areas.
 */
class DropZoneRepository(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val openMeteo: OpenMeteoClient = OpenMeteoClient(),
) {
    /**
     * Getters ask the database for its DAO on every access rather than holding one.
     */
    private val dzDao get() = db.dropZoneDao()
    private val areaDao get() = db.landingAreaDao()

    // ---- read ----

    fun observeAll(): Flow<List<DropZoneEntity>> = dzDao.observeAll()

    /**
     * Each settings emission cancels the previous DZ flow and follows the new activeDzId; a null
     * id emits a single null.
     */
    fun observeActive(): Flow<DropZoneEntity?> =
        settings.settings.flatMapLatest { s ->
            s.activeDzId?.let { dzDao.observe(it) } ?: kotlinx.coroutines.flow.flowOf(null)
        }

    fun observe(id: Long): Flow<DropZoneEntity?> = dzDao.observe(id)

    suspend fun get(id: Long): DropZoneEntity? = dzDao.get(id)

    suspend fun active(): DropZoneEntity? =
        settings.current().activeDzId?.let { dzDao.get(it) }

    fun observeAreas(dzId: Long): Flow<List<LandingAreaEntity>> = areaDao.observeForDz(dzId)

    suspend fun areas(dzId: Long): List<LandingAreaEntity> = areaDao.forDz(dzId)

    // ---- write ----

    /**
     * Creates a new DZ at [point]. Elevation is fetched from Open-Meteo on a
     * best-effort basis and falls back to 0 when unavailable. Optionally marks
     * the new DZ as active.
     */
    suspend fun create(name: String, point: GeoPoint, makeActive: Boolean = true): Long =
        withContext(Dispatchers.IO) {
            // A failed lookup stores 0.0, which cannot be told apart from a real sea-level
            // elevation.
            val elev = openMeteo.fetchElevationMeters(point.lat, point.lon) ?: 0.0
            val id = dzDao.insert(
                DropZoneEntity(
                    name = name.ifBlank { "My DZ" },
                    latitude = point.lat,
                    longitude = point.lon,
                    elevationM = elev,
                )
            )
            // Runs after the insert so the setting holds the row id that was just generated.
            if (makeActive) settings.update { it.copy(activeDzId = id) }
            id
        }

    /**
     * Re-fetches elevation for an existing DZ. Leaves the DZ unchanged when
     * no elevation could be fetched.
     */
    suspend fun refreshElevation(dz: DropZoneEntity) = withContext(Dispatchers.IO) {
        // Returning early from withContext skips the update, so the stored elevation stays as it
        // was.
        val elev = openMeteo.fetchElevationMeters(dz.latitude, dz.longitude) ?: return@withContext
        dzDao.update(dz.copy(elevationM = elev))
    }

    suspend fun update(dz: DropZoneEntity) = dzDao.update(dz)

    suspend fun delete(dz: DropZoneEntity) {
        dzDao.delete(dz)
        val s = settings.current()
        if (s.activeDzId == dz.id) {
            // Runs after the delete, so the removed DZ cannot be picked; with no DZ left,
            // activeDzId becomes null.
            val fallback = dzDao.all().firstOrNull()?.id
            settings.update { it.copy(activeDzId = fallback) }
        }
    }

    /**
     * The id is stored without checking that a DZ with that id exists.
     */
    suspend fun setActive(id: Long) {
        settings.update { it.copy(activeDzId = id) }
    }

    // ---- areas ----

    suspend fun addArea(dzId: Long, name: String, kind: AreaKind, points: List<GeoPoint>): Long =
        areaDao.insert(
            LandingAreaEntity(
                dzId = dzId,
                name = name,
                kind = kind.name,
                pointsJson = PointsCodec.encode(points),
            )
        )

    suspend fun deleteArea(area: LandingAreaEntity) = areaDao.delete(area)
}
