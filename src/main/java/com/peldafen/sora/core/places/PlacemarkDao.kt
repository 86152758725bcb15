package com.peldafen.sora.core.places

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlacemarkDao {
    /**
     * Every placemark, recorded tracks included, most recently updated first.
     */
    @Query("SELECT * FROM placemarks ORDER BY updatedAt DESC")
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
     * Substring match on name, at most 50 rows in name order. Any % or _ inside q still acts as a
     * LIKE wildcard.
     */
    @Query("SELECT * FROM placemarks WHERE name LIKE '%' || :q || '%' ORDER BY name LIMIT 50")
    suspend fun search(q: String): List<PlacemarkEntity>

    /**
     * Visible placemarks in visible folders; visible tracks are included.
     */
    @Query(
        "SELECT p.* FROM placemarks p JOIN placemark_folders f ON p.folderId = f.id " +
            "WHERE f.visible = 1 AND p.visible = 1",
    )
    fun observeVisible(): Flow<List<PlacemarkEntity>>

    @Query("UPDATE placemarks SET visible = :visible WHERE id = :id")
    suspend fun setVisible(id: Long, visible: Boolean)

    @Query("UPDATE placemarks SET visible = :visible WHERE id IN (:ids)")
    suspend fun setVisible(ids: List<Long>, visible: Boolean)

    // -- recorded paths ("tracks" — one vocabulary: placemarks of type TRACK) --

    @Query("SELECT * FROM placemarks WHERE type = 'TRACK' ORDER BY createdAt DESC")
    fun observeTracks(): Flow<List<PlacemarkEntity>>

    @Insert
    suspend fun insertAll(list: List<PlacemarkEntity>)

    /** Waypoints flagged for alerts (they carry an alert radius). */
    @Query("SELECT * FROM placemarks WHERE type = 'WAYPOINT' AND alertRadiusM IS NOT NULL")
    suspend fun alertWaypoints(): List<PlacemarkEntity>

    /** Inserts [folder] and moves [items] into it in one transaction; returns the new folder id. */
    @Transaction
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

    @Query("SELECT * FROM placemark_folders ORDER BY name")
    suspend fun folders(): List<FolderEntity>

    @Query("SELECT * FROM placemark_folders ORDER BY name")
    fun observeFolders(): Flow<List<FolderEntity>>

    /**
     * Includes tracks, in name order, unlike the newest-first lists above.
     */
    @Query("SELECT * FROM placemarks WHERE folderId = :folderId ORDER BY name")
    suspend fun inFolder(folderId: Long): List<PlacemarkEntity>

    @Insert
    suspend fun insertOverlay(o: ImageOverlayEntity): Long

    @Update
    suspend fun updateOverlay(o: ImageOverlayEntity)

    @Delete
    suspend fun deleteOverlay(o: ImageOverlayEntity)

    @Query("SELECT * FROM image_overlays ORDER BY name")
    fun observeOverlays(): Flow<List<ImageOverlayEntity>>

    @Insert
    suspend fun insertWorkspace(w: WorkspaceEntity): Long

    @Delete
    suspend fun deleteWorkspace(w: WorkspaceEntity)

    @Query("SELECT * FROM workspaces ORDER BY name")
    fun observeWorkspaces(): Flow<List<WorkspaceEntity>>
}
