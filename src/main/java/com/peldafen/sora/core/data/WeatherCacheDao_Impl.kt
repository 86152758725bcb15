/*
 * Keeps one cached weather row per dzId in the weather_cache table, reading and writing it through
 * Room. The constructor pairs an INSERT with an UPDATE keyed on dzId into a single upsert adapter,
 * which upsert runs inside a suspending write transaction. observe and get run the same SELECT by
 * dzId and map a row to WeatherCacheEntity with identical code. get reads once, while observe
 * returns a Flow that reruns the query whenever Room reports a change to weather_cache.
 */
package com.peldafen.sora.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WeatherCacheDao_Impl(
  __db: RoomDatabase,
) : WeatherCacheDao {
  private val __db: RoomDatabase

  /**
   * Room's upsert adapter first tries the INSERT. If that fails on a unique constraint, such as an
   * existing dzId, it runs the UPDATE instead, so writing a DZ twice replaces the row rather than
   * adding a second one.
   */
  private val __upsertAdapterOfWeatherCacheEntity: EntityUpsertAdapter<WeatherCacheEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfWeatherCacheEntity = EntityUpsertAdapter<WeatherCacheEntity>(object : EntityInsertAdapter<WeatherCacheEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `weather_cache` (`dzId`,`fetchedAt`,`model`,`openMeteoJson`,`metarJson`,`metarIcao`,`metarDistanceKm`) VALUES (?,?,?,?,?,?,?)"

      // Positions 1 to 7 must follow the column order in the INSERT text above. Reordering either
      // one without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: WeatherCacheEntity) {
        statement.bindLong(1, entity.dzId)
        statement.bindLong(2, entity.fetchedAt)
        statement.bindText(3, entity.model)
        statement.bindText(4, entity.openMeteoJson)
        // The METAR fields are optional: a reading with no nearby station stores SQL NULL in
        // columns 5 to 7 rather than text or a number.
        val _tmpMetarJson: String? = entity.metarJson
        if (_tmpMetarJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMetarJson)
        }
        val _tmpMetarIcao: String? = entity.metarIcao
        if (_tmpMetarIcao == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMetarIcao)
        }
        val _tmpMetarDistanceKm: Double? = entity.metarDistanceKm
        if (_tmpMetarDistanceKm == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpMetarDistanceKm)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<WeatherCacheEntity>() {
      // The SET list writes dzId back to the same value, so the key never changes. A ninth
      // placeholder is not needed because the WHERE clause takes position 8.
      protected override fun createQuery(): String =
          "UPDATE `weather_cache` SET `dzId` = ?,`fetchedAt` = ?,`model` = ?,`openMeteoJson` = ?,`metarJson` = ?,`metarIcao` = ?,`metarDistanceKm` = ? WHERE `dzId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WeatherCacheEntity) {
        statement.bindLong(1, entity.dzId)
        statement.bindLong(2, entity.fetchedAt)
        statement.bindText(3, entity.model)
        statement.bindText(4, entity.openMeteoJson)
        val _tmpMetarJson: String? = entity.metarJson
        if (_tmpMetarJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMetarJson)
        }
        val _tmpMetarIcao: String? = entity.metarIcao
        if (_tmpMetarIcao == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMetarIcao)
        }
        val _tmpMetarDistanceKm: Double? = entity.metarDistanceKm
        if (_tmpMetarDistanceKm == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpMetarDistanceKm)
        }
        // This second bind of dzId fills the WHERE placeholder. Left unbound, SQLite would treat
        // it as NULL, and `dzId = NULL` matches no row, so the update would silently change
        // nothing.
        statement.bindLong(8, entity.dzId)
      }
    })
  }

  /**
   * The arguments ask for a writable connection inside a transaction, so the insert-then-update
   * fallback happens as one unit.
   */
  public override suspend fun upsert(entity: WeatherCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWeatherCacheEntity.upsert(_connection, entity)
  }

  public override fun observe(dzId: Long): Flow<WeatherCacheEntity?> {
    val _sql: String = "SELECT * FROM weather_cache WHERE dzId = ?"
    // The false argument means the query does not run in a transaction. The table list drives
    // re-querying: any write to weather_cache, even for another dzId, makes the flow run the query
    // again. It emits null while no row exists for this dzId, rather than completing.
    return createFlow(__db, false, arrayOf("weather_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        // Column positions are looked up by name because `SELECT *` gives no fixed order. A schema
        // missing any of these seven columns makes this throw instead of returning a partial
        // entity.
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfOpenMeteoJson: Int = getColumnIndexOrThrow(_stmt, "openMeteoJson")
        val _columnIndexOfMetarJson: Int = getColumnIndexOrThrow(_stmt, "metarJson")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfMetarDistanceKm: Int = getColumnIndexOrThrow(_stmt, "metarDistanceKm")
        val _result: WeatherCacheEntity?
        if (_stmt.step()) {
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpOpenMeteoJson: String
          _tmpOpenMeteoJson = _stmt.getText(_columnIndexOfOpenMeteoJson)
          val _tmpMetarJson: String?
          if (_stmt.isNull(_columnIndexOfMetarJson)) {
            _tmpMetarJson = null
          } else {
            _tmpMetarJson = _stmt.getText(_columnIndexOfMetarJson)
          }
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpMetarDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfMetarDistanceKm)) {
            _tmpMetarDistanceKm = null
          } else {
            _tmpMetarDistanceKm = _stmt.getDouble(_columnIndexOfMetarDistanceKm)
          }
          _result = WeatherCacheEntity(_tmpDzId,_tmpFetchedAt,_tmpModel,_tmpOpenMeteoJson,_tmpMetarJson,_tmpMetarIcao,_tmpMetarDistanceKm)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun get(dzId: Long): WeatherCacheEntity? {
    val _sql: String = "SELECT * FROM weather_cache WHERE dzId = ?"
    // The arguments ask for a read-only connection without a transaction. Unlike observe, this
    // answers once and does not react to later writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, dzId)
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfOpenMeteoJson: Int = getColumnIndexOrThrow(_stmt, "openMeteoJson")
        val _columnIndexOfMetarJson: Int = getColumnIndexOrThrow(_stmt, "metarJson")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfMetarDistanceKm: Int = getColumnIndexOrThrow(_stmt, "metarDistanceKm")
        val _result: WeatherCacheEntity?
        if (_stmt.step()) {
          val _tmpDzId: Long
          _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpOpenMeteoJson: String
          _tmpOpenMeteoJson = _stmt.getText(_columnIndexOfOpenMeteoJson)
          val _tmpMetarJson: String?
          if (_stmt.isNull(_columnIndexOfMetarJson)) {
            _tmpMetarJson = null
          } else {
            _tmpMetarJson = _stmt.getText(_columnIndexOfMetarJson)
          }
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpMetarDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfMetarDistanceKm)) {
            _tmpMetarDistanceKm = null
          } else {
            _tmpMetarDistanceKm = _stmt.getDouble(_columnIndexOfMetarDistanceKm)
          }
          _result = WeatherCacheEntity(_tmpDzId,_tmpFetchedAt,_tmpModel,_tmpOpenMeteoJson,_tmpMetarJson,_tmpMetarIcao,_tmpMetarDistanceKm)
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
     * The list is empty because every column maps directly to a Long, Double or String, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
