package com.peldafen.sora.core.places

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlacemarkDao {
    /**
     * Excludes recorded tracks; they come from observeTracks.
     */
    @Query("SELECT * FROM placemarks WHERE is_track = 0 ORDER BY created_at_ms DESC")
    fun observeAll(): Flow<List<PlacemarkEntity>>

    @Query("SELECT * FROM placemarks WHERE id = :id")
    suspend fun get(id: Long): PlacemarkEntity?

    @Query("SELECT * FROM placemarks WHERE id = :id")
    fun observe(id: Long): Flow<PlacemarkEntity?>

    @Insert
    suspend fun insert(p: PlacemarkEntity): Long

    @Update
    suspend fun update(p: PlacemarkEntity)

    @Delete
    suspend fun delete(p: PlacemarkEntity)

    /**
     * Substring match on name, notes or tags, tracks excluded. Any % or _ inside q still acts as a
     * LIKE wildcard.
     */
    @Query(
        "SELECT * FROM placemarks WHERE is_track = 0 AND " +
            "(name LIKE '%' || :q || '%' OR notes LIKE '%' || :q || '%' OR tags LIKE '%' || :q || '%') " +
            "ORDER BY created_at_ms DESC",
    )
    suspend fun search(q: String): List<PlacemarkEntity>

    /**
     * No is_track filter: visible tracks are included, unlike observeAll.
     */
    @Query("SELECT * FROM placemarks WHERE is_visible = 1 ORDER BY created_at_ms DESC")
    fun observeVisible(): Flow<List<PlacemarkEntity>>

    @Query("UPDATE placemarks SET is_visible = :visible WHERE id = :id")
    suspend fun setVisible(id: Long, visible: Boolean)

    @Query("UPDATE placemarks SET is_visible = :visible WHERE id IN (:ids)")
    suspend fun setVisible(ids: List<Long>, visible: Boolean)

    // -- recorded paths ("tracks" — one vocabulary: placemarks.is_track) --

    @Query("SELECT * FROM placemarks WHERE is_track = 1 ORDER BY created_at_ms DESC")
    fun observeTracks(): Flow<List<PlacemarkEntity>>

    @Insert
    suspend fun insertAll(list: List<PlacemarkEntity>)

    /** Waypoints flagged for alerts. */
    @Query("SELECT * FROM placemarks WHERE is_alert = 1 AND is_track = 0")
    suspend fun alertWaypoints(): List<PlacemarkEntity>

    /** Inserts [folder] and moves [items] into it; returns the new folder id. */
    suspend fun importInto(folder: FolderEntity, items: List<PlacemarkEntity>): Long {
        // The folder must be inserted first because its generated id is stamped onto every item.
        val folderId = insertFolder(folder)
        // copy() overwrites any folderId the items already carry.
        insertAll(items.map { it.copy(folderId = folderId) })
        return folderId
    }

    @Insert
    suspend fun insertFolder(folder: FolderEntity): Long

    @Update
    suspend fun updateFolder(folder: FolderEntity)

    @Delete
    suspend fun deleteFolder(folder: FolderEntity)

    /**
     * name breaks ties between equal positions.
     */
    @Query("SELECT * FROM folders ORDER BY position, name")
    suspend fun folders(): List<FolderEntity>

    @Query("SELECT * FROM folders ORDER BY position, name")
    fun observeFolders(): Flow<List<FolderEntity>>

    /**
     * Includes tracks, oldest first, unlike the newest-first lists above.
     */
    @Query("SELECT * FROM placemarks WHERE folder_id = :folderId ORDER BY created_at_ms")
    suspend fun inFolder(folderId: Long): List<PlacemarkEntity>

    @Insert
    suspend fun insertOverlay(o: ImageOverlayEntity): Long

    @Update
    suspend fun updateOverlay(o: ImageOverlayEntity)

    @Delete
    suspend fun deleteOverlay(o: ImageOverlayEntity)

    @Query("SELECT * FROM image_overlays")
    fun observeOverlays(): Flow<List<ImageOverlayEntity>>

    @Insert
    suspend fun insertWorkspace(w: WorkspaceEntity): Long

    @Delete
    suspend fun deleteWorkspace(w: WorkspaceEntity)

    @Query("SELECT * FROM workspaces")
    fun observeWorkspaces(): Flow<List<WorkspaceEntity>>
}
