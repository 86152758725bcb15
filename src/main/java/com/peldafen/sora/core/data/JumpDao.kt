package com.peldafen.sora.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface JumpDao {
    /**
     * Logged (non-draft) jumps, highest jumpNumber first. Room re-emits the list whenever jumps
     * changes.
     */
    @Query("SELECT * FROM jumps WHERE isDraft = 0 ORDER BY jumpNumber DESC, startedAt DESC")
    fun observeLogged(): Flow<List<JumpEntity>>

    @Query("SELECT * FROM jumps WHERE id = :id")
    fun observe(id: Long): Flow<JumpEntity?>

    /**
     * Picks the draft that started last. Emits null while there is no draft.
     */
    @Query("SELECT * FROM jumps WHERE isDraft = 1 ORDER BY startedAt DESC LIMIT 1")
    fun observeLatestDraft(): Flow<JumpEntity?>

    @Query("SELECT * FROM jumps WHERE id = :id")
    suspend fun get(id: Long): JumpEntity?

    @Query("SELECT * FROM jumps WHERE isDraft = 0 ORDER BY jumpNumber")
    suspend fun allLogged(): List<JumpEntity>

    /**
     * COALESCE turns the NULL from MAX on an empty table into 0, so the Int return works and the
     * next number starts at 1. Drafts don't hold a number yet.
     */
    @Query("SELECT COALESCE(MAX(jumpNumber), 0) FROM jumps WHERE isDraft = 0")
    suspend fun maxJumpNumber(): Int

    @Insert
    suspend fun insert(jump: JumpEntity): Long

    @Update
    suspend fun update(jump: JumpEntity)

    @Delete
    suspend fun delete(jump: JumpEntity)

    /**
     * A row whose primary key already exists is replaced, not rejected, so re-importing the same
     * ids overwrites them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(jumps: List<JumpEntity>)

    /** Rows that should be shared but haven't been synced yet. */
    @Query("SELECT * FROM jumps WHERE shareId IS NOT NULL AND shareSyncedAt IS NULL")
    suspend fun pendingShares(): List<JumpEntity>

    /** Clear every jump's share, shareIds included (the online copies are gone). */
    @Query("UPDATE jumps SET shareId = NULL, shareVisibility = NULL, shareUrl = NULL, sharedAt = NULL, shareSyncedAt = NULL WHERE shareId IS NOT NULL")
    suspend fun clearAllShares()

    @Query("SELECT * FROM jumps WHERE shareId = :shareId LIMIT 1")
    suspend fun byShareId(shareId: String): JumpEntity?

    /** Drop a jump's share so it can be shared again. */
    @Query("UPDATE jumps SET shareId = NULL, shareVisibility = NULL, shareUrl = NULL, sharedAt = NULL, shareSyncedAt = NULL WHERE shareId = :shareId")
    suspend fun clearShare(shareId: String)

    /** Store the visibility of the share with the given shareId. */
    @Query("UPDATE jumps SET shareVisibility = :visibility WHERE shareId = :shareId")
    suspend fun setShareVisibility(shareId: String, visibility: String)

    /**
     * Live count, so the UI updates as jumps are moved to or from the rig.
     */
    @Query("SELECT COUNT(*) FROM jumps WHERE isDraft = 0 AND rigId = :rigId")
    fun observeCountForRig(rigId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM jumps WHERE isDraft = 0 AND rigId = :rigId")
    suspend fun countForRig(rigId: Long): Int
}
