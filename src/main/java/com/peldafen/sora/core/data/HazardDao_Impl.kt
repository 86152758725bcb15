/*
 * Room data-access implementation for two tables tied to a drop zone: osm_hazards, with many rows
 * per drop zone, and terrain_grids, with one. Two insert adapters built in init bind entities for
 * INSERT OR REPLACE. Writes run in a write transaction through performSuspending, one-shot reads
 * use a read-only connection, and observeHazards uses createFlow, which reruns its query whenever
 * osm_hazards changes. replaceHazards passes the interface's own default body to
 * performInTransactionSuspending, so all of its steps share one transaction.
 */
package com.peldafen.sora.core.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HazardDao_Impl(
  __db: RoomDatabase,
) : HazardDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOsmHazardEntity: EntityInsertAdapter<OsmHazardEntity>

  private val __insertAdapterOfTerrainGridEntity: EntityInsertAdapter<TerrainGridEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOsmHazardEntity = object : EntityInsertAdapter<OsmHazardEntity>() {
      // OR REPLACE means an entity with a non-zero id overwrites the stored row with that id
      // instead of failing. An id of 0 becomes NULL through nullif and gets a new key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `osm_hazards` (`id`,`dzId`,`kind`,`name`,`closed`,`pointsJson`,`fetchedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OsmHazardEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.dzId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.name)
        // closed is written as 1 or 0. Both readers map any non-zero stored value back to true.
        val _tmp: Int = if (entity.closed) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.pointsJson)
        statement.bindLong(7, entity.fetchedAt)
      }
    }
    // dzId is the whole key of terrain_grids, so REPLACE keeps one grid per drop zone.
    this.__insertAdapterOfTerrainGridEntity = object : EntityInsertAdapter<TerrainGridEntity>() {
      // No nullif here: dzId is always bound exactly as given.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `terrain_grids` (`dzId`,`fetchedAt`,`json`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TerrainGridEntity) {
        statement.bindLong(1, entity.dzId)
        statement.bindLong(2, entity.fetchedAt)
        statement.bindText(3, entity.json)
      }
    }
  }

  /**
   * All items go in within one write transaction, so an exception part-way through the list leaves
   * none of them stored. An empty list writes nothing.
   */
  public override suspend fun insertHazards(items: List<OsmHazardEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOsmHazardEntity.insert(_connection, items)
  }

  /**
   * Replaces any grid already stored for the same drop zone.
   */
  public override suspend fun upsertTerrain(grid: TerrainGridEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTerrainGridEntity.insert(_connection, grid)
  }

  /**
   * The clear and the insert run in one transaction, so readers never see the drop zone with its
   * old hazards gone and the new ones not yet written.
   */
  public override suspend fun replaceHazards(dzId: Long, items: List<OsmHazardEntity>): Unit =
      performInTransactionSuspending(__db) {
    // super calls HazardDao's default body. This override exists only to run that body inside the
    // transaction.
    super@HazardDao_Impl.replaceHazards(dzId, items)
  }

  public override fun observeHazards(dzId: Long): Flow<List<OsmHazardEntity>> {
    // There is no ORDER BY, so the rows come back in whatever order SQLite returns them.
    val _sql: String = "SELECT * FROM osm_hazards WHERE dzId = ?"
    // Reruns on any change to osm_hazards, including changes to rows of other drop zones.
    return createFlow(__db, false, arrayOf("osm_hazards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfClosed: Int = getColumnIndexOrThrow(_stmt, "closed")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<OsmHazardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OsmHazardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpClosed: Boolean
          val _tmp: Int
          // Read as a Long and narrowed to Int. Zero becomes false and any other value true.
          _tmp = _stmt.getLong(_columnIndexOfClosed).toInt()
          _tmpClosed = _tmp != 0
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = OsmHazardEntity(_tmpId,_tmpDzId,_tmpKind,_tmpName,_tmpClosed,_tmpPointsJson,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeHazards, with the same mapping. It returns an empty list when the drop
   * zone has no hazards.
   */
  public override suspend fun hazards(dzId: Long): List<OsmHazardEntity> {
    val _sql: String = "SELECT * FROM osm_hazards WHERE dzId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfClosed: Int = getColumnIndexOrThrow(_stmt, "closed")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _result: MutableList<OsmHazardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OsmHazardEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpClosed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfClosed).toInt()
          _tmpClosed = _tmp != 0
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          _item = OsmHazardEntity(_tmpId,_tmpDzId,_tmpKind,_tmpName,_tmpClosed,_tmpPointsJson,_tmpFetchedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hazardsFetchedAt(dzId: Long): Long? {
    // Gives the newest fetchedAt among this drop zone's hazards, or null when it has none.
    val _sql: String = "SELECT MAX(fetchedAt) FROM osm_hazards WHERE dzId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _result: Long?
        // MAX over no rows still yields one row, holding NULL.
        if (_stmt.step()) {
          // Column 0 is the query's only result column, MAX(fetchedAt).
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A DELETE that matches no rows is not an error, so clearing an empty drop zone simply does
   * nothing.
   */
  public override suspend fun clearHazards(dzId: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM osm_hazards WHERE dzId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, dzId)
      // A DELETE returns no rows, so a single step runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * At most one row can match because dzId is the table's key. Returns null when no grid is stored
   * for this drop zone.
   */
  public override suspend fun terrain(dzId: Long): TerrainGridEntity? {
    val _sql: String = "SELECT * FROM terrain_grids WHERE dzId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: TerrainGridEntity?
        if (_stmt.step()) {
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = TerrainGridEntity(_tmpDzId,_tmpFetchedAt,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps directly to Long, Double, String or Boolean, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
