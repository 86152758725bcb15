/*
 * Stores and reads the position and motion samples of a jump in the track_points table, using
 * Room's SQLite statement API on the RoomDatabase passed in. Writes go through one shared insert
 * adapter that binds each entity's ten fields by position. Both reads run the same query and
 * rebuild a TrackPointEntity from each row, ordered by timeMillis. forJump returns a one-off
 * snapshot. observeForJump wraps the same row mapping in a Flow that re-runs when track_points
 * changes.
 */
package com.peldafen.sora.core.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TrackPointDao_Impl(
  private val __db: RoomDatabase,
) : TrackPointDao {
  /**
   * Shared by every insertAll call; bind fills placeholders 1 to 10 by position, so its order must
   * match the column list in createQuery exactly.
   */
  private val __insertAdapterOfTrackPointEntity: EntityInsertAdapter<TrackPointEntity> = object :
      EntityInsertAdapter<TrackPointEntity>() {
    // nullif(?, 0) turns the default id 0 into NULL so SQLite assigns a new rowid, while any other
    // id is kept: id 0 gets the next free rowid, id 42 is stored as 42. With OR ABORT, a clash on
    // an existing id fails the statement.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `track_points` (`id`,`jumpId`,`timeMillis`,`latitude`,`longitude`,`gpsAltitudeMslM`,`aglM`,`verticalSpeedMps`,`groundSpeedMps`,`phase`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackPointEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.jumpId)
      statement.bindLong(3, entity.timeMillis)
      statement.bindDouble(4, entity.latitude)
      statement.bindDouble(5, entity.longitude)
      // gpsAltitudeMslM is the only nullable field, so it alone needs an explicit bindNull branch.
      val _tmpGpsAltitudeMslM: Double? = entity.gpsAltitudeMslM
      if (_tmpGpsAltitudeMslM == null) {
        statement.bindNull(6)
      } else {
        statement.bindDouble(6, _tmpGpsAltitudeMslM)
      }
      statement.bindDouble(7, entity.aglM)
      statement.bindDouble(8, entity.verticalSpeedMps)
      statement.bindDouble(9, entity.groundSpeedMps)
      statement.bindText(10, entity.phase)
    }
  }

  /**
   * Runs as a write inside a transaction, so an error on any point, such as a duplicate id, undoes
   * the whole list; an empty list inserts nothing.
   */
  public override suspend fun insertAll(points: List<TrackPointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPointEntity.insert(_connection, points)
  }

  /**
   * Returns the jump's points oldest first, or an empty list when none match; the read runs
   * without a transaction.
   */
  public override suspend fun forJump(jumpId: Long): List<TrackPointEntity> {
    val _sql: String = "SELECT * FROM track_points WHERE jumpId = ? ORDER BY timeMillis"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, jumpId)
        // Indices are looked up by name once, before any row is read, so SELECT * column order
        // does not matter and a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpId: Int = getColumnIndexOrThrow(_stmt, "jumpId")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfGpsAltitudeMslM: Int = getColumnIndexOrThrow(_stmt, "gpsAltitudeMslM")
        val _columnIndexOfAglM: Int = getColumnIndexOrThrow(_stmt, "aglM")
        val _columnIndexOfVerticalSpeedMps: Int = getColumnIndexOrThrow(_stmt, "verticalSpeedMps")
        val _columnIndexOfGroundSpeedMps: Int = getColumnIndexOrThrow(_stmt, "groundSpeedMps")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpId: Long
          _tmpJumpId = _stmt.getLong(_columnIndexOfJumpId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpGpsAltitudeMslM: Double?
          if (_stmt.isNull(_columnIndexOfGpsAltitudeMslM)) {
            _tmpGpsAltitudeMslM = null
          } else {
            _tmpGpsAltitudeMslM = _stmt.getDouble(_columnIndexOfGpsAltitudeMslM)
          }
          val _tmpAglM: Double
          _tmpAglM = _stmt.getDouble(_columnIndexOfAglM)
          val _tmpVerticalSpeedMps: Double
          _tmpVerticalSpeedMps = _stmt.getDouble(_columnIndexOfVerticalSpeedMps)
          val _tmpGroundSpeedMps: Double
          _tmpGroundSpeedMps = _stmt.getDouble(_columnIndexOfGroundSpeedMps)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          _item = TrackPointEntity(_tmpId,_tmpJumpId,_tmpTimeMillis,_tmpLatitude,_tmpLongitude,_tmpGpsAltitudeMslM,_tmpAglM,_tmpVerticalSpeedMps,_tmpGroundSpeedMps,_tmpPhase)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits a fresh list each time the track_points table is invalidated, for example after
   * insertAll, so collectors see newly stored points without polling.
   */
  public override fun observeForJump(jumpId: Long): Flow<List<TrackPointEntity>> {
    val _sql: String = "SELECT * FROM track_points WHERE jumpId = ? ORDER BY timeMillis"
    return createFlow(__db, false, arrayOf("track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, jumpId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpId: Int = getColumnIndexOrThrow(_stmt, "jumpId")
        val _columnIndexOfTimeMillis: Int = getColumnIndexOrThrow(_stmt, "timeMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfGpsAltitudeMslM: Int = getColumnIndexOrThrow(_stmt, "gpsAltitudeMslM")
        val _columnIndexOfAglM: Int = getColumnIndexOrThrow(_stmt, "aglM")
        val _columnIndexOfVerticalSpeedMps: Int = getColumnIndexOrThrow(_stmt, "verticalSpeedMps")
        val _columnIndexOfGroundSpeedMps: Int = getColumnIndexOrThrow(_stmt, "groundSpeedMps")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        // This row mapping repeats the one in forJump; a change to the entity's fields must be
        // made in both places.
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpId: Long
          _tmpJumpId = _stmt.getLong(_columnIndexOfJumpId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpGpsAltitudeMslM: Double?
          if (_stmt.isNull(_columnIndexOfGpsAltitudeMslM)) {
            _tmpGpsAltitudeMslM = null
          } else {
            _tmpGpsAltitudeMslM = _stmt.getDouble(_columnIndexOfGpsAltitudeMslM)
          }
          val _tmpAglM: Double
          _tmpAglM = _stmt.getDouble(_columnIndexOfAglM)
          val _tmpVerticalSpeedMps: Double
          _tmpVerticalSpeedMps = _stmt.getDouble(_columnIndexOfVerticalSpeedMps)
          val _tmpGroundSpeedMps: Double
          _tmpGroundSpeedMps = _stmt.getDouble(_columnIndexOfGroundSpeedMps)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          _item = TrackPointEntity(_tmpId,_tmpJumpId,_tmpTimeMillis,_tmpLatitude,_tmpLongitude,_tmpGpsAltitudeMslM,_tmpAglM,_tmpVerticalSpeedMps,_tmpGroundSpeedMps,_tmpPhase)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to a Long, Double or String directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
