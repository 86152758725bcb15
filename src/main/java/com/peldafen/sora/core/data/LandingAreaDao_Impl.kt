/*
 * Stores and reads rows of the landing_areas table through Room. Three statement adapters, built
 * once in init, bind a LandingAreaEntity's fields into insert, delete and update SQL, and the
 * suspend write methods run them on a writable connection inside a transaction. observeForDz wraps
 * its query in a Flow that runs again whenever landing_areas changes, while forDz reads once on a
 * read-only connection. Both reads map each result row into a LandingAreaEntity by looking up
 * columns by name.
 */
package com.peldafen.sora.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LandingAreaDao_Impl(
  __db: RoomDatabase,
) : LandingAreaDao {
  private val __db: RoomDatabase

  /**
   * Each adapter holds its SQL text and a bind step, and is reused for every call of the matching
   * write method.
   */
  private val __insertAdapterOfLandingAreaEntity: EntityInsertAdapter<LandingAreaEntity>

  private val __deleteAdapterOfLandingAreaEntity: EntityDeleteOrUpdateAdapter<LandingAreaEntity>

  private val __updateAdapterOfLandingAreaEntity: EntityDeleteOrUpdateAdapter<LandingAreaEntity>
  init {
    this.__db = __db
    // dzId must name an existing drop zone, or the foreign key aborts the insert.
    this.__insertAdapterOfLandingAreaEntity = object : EntityInsertAdapter<LandingAreaEntity>() {
      // nullif turns a bound id of 0 into NULL, so the database picks the key for a new entity.
      // Any other id is inserted as given, and under ABORT a clash with an existing id throws
      // instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `landing_areas` (`id`,`dzId`,`name`,`kind`,`pointsJson`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LandingAreaEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.dzId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.pointsJson)
      }
    }
    this.__deleteAdapterOfLandingAreaEntity = object : EntityDeleteOrUpdateAdapter<LandingAreaEntity>() {
      // Only the id is bound, so the entity's other fields play no part, and an id that matches no
      // row deletes nothing.
      protected override fun createQuery(): String = "DELETE FROM `landing_areas` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LandingAreaEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfLandingAreaEntity = object : EntityDeleteOrUpdateAdapter<LandingAreaEntity>() {
      // The id is written back to itself, so only dzId, name, kind and pointsJson can change. A
      // row whose id matches nothing is left alone without an error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `landing_areas` SET `id` = ?,`dzId` = ?,`name` = ?,`kind` = ?,`pointsJson` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LandingAreaEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.dzId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.pointsJson)
        // The sixth placeholder is the WHERE id; it takes the same id as the first placeholder.
        statement.bindLong(6, entity.id)
      }
    }
  }

  public override suspend fun insert(area: LandingAreaEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfLandingAreaEntity.insertAndReturnId(_connection, area)
    _result
  }

  public override suspend fun update(area: LandingAreaEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfLandingAreaEntity.handle(_connection, area)
  }

  public override suspend fun delete(area: LandingAreaEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfLandingAreaEntity.handle(_connection, area)
  }

  public override fun observeForDz(dzId: Long): Flow<List<LandingAreaEntity>> {
    // NOCASE ordering is case-insensitive for ASCII letters, so "alpha" sorts before "Bravo" even
    // though 'B' comes before 'a' in byte order.
    val _sql: String = "SELECT * FROM landing_areas WHERE dzId = ? ORDER BY name COLLATE NOCASE"
    // Any write to landing_areas re-runs this query and emits a fresh list, including writes that
    // touch only other drop zones.
    return createFlow(__db, false, arrayOf("landing_areas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        // Columns are found by name, so the column order of SELECT * doesn't matter; a missing
        // column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _result: MutableList<LandingAreaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LandingAreaEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          _item = LandingAreaEntity(_tmpId,_tmpDzId,_tmpName,_tmpKind,_tmpPointsJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed on every path, including when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun forDz(dzId: Long): List<LandingAreaEntity> {
    // Unlike observeForDz, this query has no ORDER BY, so callers get the rows in whatever order
    // SQLite returns them.
    val _sql: String = "SELECT * FROM landing_areas WHERE dzId = ?"
    // The first flag asks for a read-only connection and the second for no transaction, since a
    // single SELECT needs neither a writer nor a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _result: MutableList<LandingAreaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LandingAreaEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          _item = LandingAreaEntity(_tmpId,_tmpDzId,_tmpName,_tmpKind,_tmpPointsJson)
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
     * Every column maps directly to Long, Double, String or Boolean, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
