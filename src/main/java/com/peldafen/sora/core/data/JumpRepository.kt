package com.peldafen.sora.core.data

import kotlinx.coroutines.flow.Flow

/** One place to read/write logged jumps. */
class JumpRepository(private val db: AppDatabase) {
    private val dao get() = db.jumpDao()
    private val trackDao get() = db.trackPointDao()

    fun observeLogged(): Flow<List<JumpEntity>> = dao.observeLogged()
    fun observe(id: Long): Flow<JumpEntity?> = dao.observe(id)
    /**
     * The draft that started last. Null while no draft exists.
     */
    fun observeLatestDraft(): Flow<JumpEntity?> = dao.observeLatestDraft()

    suspend fun get(id: Long): JumpEntity? = dao.get(id)
    suspend fun allLogged(): List<JumpEntity> = dao.allLogged()

    /** Next free jump number (after the highest logged one). */
    suspend fun nextJumpNumber(): Int = dao.maxJumpNumber() + 1

    /**
     * Returns the generated row id. A clashing primary key throws, since Room's default conflict
     * strategy is ABORT.
     */
    suspend fun insert(jump: JumpEntity): Long = dao.insert(jump)
    suspend fun update(jump: JumpEntity) = dao.update(jump)
    suspend fun delete(jump: JumpEntity) = dao.delete(jump)
    /**
     * Existing ids overwrite stored rows instead of failing, so repeating the same import does not
     * duplicate them.
     */
    suspend fun insertAll(jumps: List<JumpEntity>) = dao.insertAll(jumps)

    /** Persist track samples; an empty list is ignored. */
    suspend fun addTrack(points: List<TrackPointEntity>) { if (points.isNotEmpty()) trackDao.insertAll(points) }
    /** Retrieve the track samples stored for a jump. */
    suspend fun track(jumpId: Long): List<TrackPointEntity> = trackDao.forJump(jumpId)
    fun observeTrack(jumpId: Long): Flow<List<TrackPointEntity>> = trackDao.observeForJump(jumpId)

    suspend fun byShareId(shareId: String): JumpEntity? = dao.byShareId(shareId)
    /**
     * Jumps with a shareId whose upload has not been synced yet, ready for (re-)upload.
     */
    suspend fun pendingShares(): List<JumpEntity> = dao.pendingShares()
    /** Drop a jump's share but keep the jump itself. */
    suspend fun clearShare(shareId: String) = dao.clearShare(shareId)
    /** Clear every jump's share, shareIds included. */
    suspend fun clearAllShares() = dao.clearAllShares()
    /** Store the visibility of an existing share. */
    suspend fun setShareVisibility(shareId: String, visibility: String) = dao.setShareVisibility(shareId, visibility)
}
