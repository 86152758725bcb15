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
     * Highest jumpNumber first. Room re-emits the list whenever logged_jumps changes.
     */
    @Query("SELECT * FROM logged_jumps ORDER BY jumpNumber DESC")
    fun observeLogged(): Flow<List<JumpEntity>>

    @Query("SELECT * FROM logged_jumps WHERE id = :id")
    fun observe(id: Long): Flow<JumpEntity?>

    /**
     * Picks the row with the highest id, which is the one inserted last regardless of jumpNumber.
     * Emits null while the table is empty.
     */
    @Query("SELECT * FROM logged_jumps ORDER BY id DESC LIMIT 1")
    fun observeLatestDraft(): Flow<JumpEntity?>

    @Query("SELECT * FROM logged_jumps WHERE id = :id")
    suspend fun get(id: Long): JumpEntity?

    @Query("SELECT * FROM logged_jumps ORDER BY jumpNumber ASC")
    suspend fun allLogged(): List<JumpEntity>

    /**
     * COALESCE turns the NULL from MAX on an empty table into 0, so the Int return works and the
     * next number starts at 1.
     */
    @Query("SELECT COALESCE(MAX(jumpNumber), 0) FROM logged_jumps")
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

    /** Rows that should be shared but haven't been uploaded yet. */
    @Query("SELECT * FROM logged_jumps WHERE shareId IS NOT NULL AND sharedAtMillis IS NULL")
    suspend fun pendingShares(): List<JumpEntity>

    /** Clear every share's publish marker, keeping the shareIds. */
    @Query("UPDATE logged_jumps SET sharedAtMillis = NULL")
    suspend fun clearAllShares()

    @Query("SELECT * FROM logged_jumps WHERE shareId = :shareId")
    suspend fun byShareId(shareId: String): JumpEntity?

    /** Drop a jump's share so it can be shared again. */
    @Query("UPDATE logged_jumps SET shareId = NULL, sharedAtMillis = NULL, sharedBy = NULL, sharedByName = NULL, sharedVisibility = NULL WHERE shareId = :shareId")
    suspend fun clearShare(shareId: String)

    /** Store the visibility of the share with the given shareId. */
    @Query("UPDATE logged_jumps SET sharedVisibility = :visibility WHERE shareId = :shareId")
    suspend fun setShareVisibility(shareId: String, visibility: String)

    /**
     * Live count, so the UI updates as jumps are moved to or from the rig.
     */
    @Query("SELECT COUNT(*) FROM logged_jumps WHERE rigId = :rigId")
    fun observeCountForRig(rigId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM logged_jumps WHERE rigId = :rigId")
    suspend fun countForRig(rigId: Long): Int
}
