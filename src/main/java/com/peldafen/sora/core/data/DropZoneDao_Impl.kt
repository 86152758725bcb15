/*
 * Room data-access implementation for the drop_zones table. Three statement adapters are built
 * once in init; each binds a DropZoneEntity's fourteen fields to an INSERT, UPDATE or DELETE
 * statement. Four read methods run SELECT * and turn each result row back into an entity. Writes
 * go through performSuspending inside a write transaction, one-shot reads use a read-only
 * connection, and the two observe methods use createFlow, which watches drop_zones and reruns the
 * query on each change. Every read looks its columns up by name and checks the four nullable
 * columns with isNull before reading them.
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

/**
 * Holds only the database handle and the three adapters. No query result is kept between calls, so
 * each read goes to SQLite again.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DropZoneDao_Impl(
  __db: RoomDatabase,
) : DropZoneDao {
  /**
   * The database every statement runs against. Each method takes a connection from it through the
   * Room helpers for the length of that one call.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert, so the SQL text and the binding order for each
   * kind of statement live in one place.
   */
  private val __insertAdapterOfDropZoneEntity: EntityInsertAdapter<DropZoneEntity>

  /**
   * Removes by key only; see the bind below.
   */
  private val __deleteAdapterOfDropZoneEntity: EntityDeleteOrUpdateAdapter<DropZoneEntity>

  /**
   * Rewrites a whole row from an entity, matched by its id.
   */
  private val __updateAdapterOfDropZoneEntity: EntityDeleteOrUpdateAdapter<DropZoneEntity>
  init {
    this.__db = __db
    // Binding id 0 becomes NULL through nullif, so SQLite assigns a new key.
    this.__insertAdapterOfDropZoneEntity = object : EntityInsertAdapter<DropZoneEntity>() {
      // OR ABORT means a constraint conflict makes the statement fail and throw, leaving existing
      // rows as they were. The columns are listed in the same order as the parameters bound below.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `drop_zones` (`id`,`name`,`latitude`,`longitude`,`elevationM`,`targetLat`,`targetLon`,`landingRule`,`landingHeadings`,`phone`,`defaultAircraft`,`metarIcao`,`createdAt`,`patternSide`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in createQuery. A new column has
      // to go into both, at the same position.
      protected override fun bind(statement: SQLiteStatement, entity: DropZoneEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindDouble(5, entity.elevationM)
        // bindDouble takes no null, so nullable fields are split here. A missing target point is
        // stored as SQL NULL and reads back as null, not 0.0.
        val _tmpTargetLat: Double? = entity.targetLat
        if (_tmpTargetLat == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpTargetLat)
        }
        val _tmpTargetLon: Double? = entity.targetLon
        if (_tmpTargetLon == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpTargetLon)
        }
        // landingRule, landingHeadings, phone and defaultAircraft are non-null in the entity and
        // are bound as text directly.
        statement.bindText(8, entity.landingRule)
        statement.bindText(9, entity.landingHeadings)
        statement.bindText(10, entity.phone)
        statement.bindText(11, entity.defaultAircraft)
        val _tmpMetarIcao: String? = entity.metarIcao
        if (_tmpMetarIcao == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMetarIcao)
        }
        // createdAt is stored as a plain integer, with no conversion.
        statement.bindLong(13, entity.createdAt)
        val _tmpPatternSide: String? = entity.patternSide
        if (_tmpPatternSide == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPatternSide)
        }
      }
    }
    // Deleting a drop zone cascades to its landing_areas and osm_hazards rows (PRAGMA
    // foreign_keys is switched on in AppDatabase_Impl.onOpen).
    this.__deleteAdapterOfDropZoneEntity = object : EntityDeleteOrUpdateAdapter<DropZoneEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `drop_zones` WHERE `id` = ?"

      // Only id is bound. A stale entity whose other fields differ from the stored row still
      // deletes that row.
      protected override fun bind(statement: SQLiteStatement, entity: DropZoneEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfDropZoneEntity = object : EntityDeleteOrUpdateAdapter<DropZoneEntity>() {
      // Every column, id included, is rewritten from the entity. The row is chosen by the trailing
      // WHERE id, so an entity whose id matches no row changes nothing. OR ABORT makes a
      // constraint conflict throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `drop_zones` SET `id` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`elevationM` = ?,`targetLat` = ?,`targetLon` = ?,`landingRule` = ?,`landingHeadings` = ?,`phone` = ?,`defaultAircraft` = ?,`metarIcao` = ?,`createdAt` = ?,`patternSide` = ? WHERE `id` = ?"

      // Parameters 1 to 14 are bound in exactly the same order and with the same null handling as
      // in the insert adapter.
      protected override fun bind(statement: SQLiteStatement, entity: DropZoneEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindDouble(5, entity.elevationM)
        val _tmpTargetLat: Double? = entity.targetLat
        if (_tmpTargetLat == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpTargetLat)
        }
        val _tmpTargetLon: Double? = entity.targetLon
        if (_tmpTargetLon == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpTargetLon)
        }
        statement.bindText(8, entity.landingRule)
        statement.bindText(9, entity.landingHeadings)
        statement.bindText(10, entity.phone)
        statement.bindText(11, entity.defaultAircraft)
        val _tmpMetarIcao: String? = entity.metarIcao
        if (_tmpMetarIcao == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMetarIcao)
        }
        statement.bindLong(13, entity.createdAt)
        val _tmpPatternSide: String? = entity.patternSide
        if (_tmpPatternSide == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPatternSide)
        }
        // Parameter 15 is the WHERE id and takes the same value as parameter 1, so the key itself
        // never changes through update.
        statement.bindLong(15, entity.id)
      }
    }
  }

  /**
   * Runs with read-only false and in-transaction true. It returns the id that insertAndReturnId
   * reports for the new row: the key SQLite assigned when dz.id was 0, otherwise dz.id itself.
   */
  public override suspend fun insert(dz: DropZoneEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfDropZoneEntity.insertAndReturnId(_connection, dz)
    _result
  }

  /**
   * handle returns the number of rows changed, and that number is dropped here. An update for an
   * id with no row returns normally.
   */
  public override suspend fun update(dz: DropZoneEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfDropZoneEntity.handle(_connection, dz)
  }

  /**
   * As with update, the deleted-row count is dropped. Deleting an entity that isn't stored
   * completes without error.
   */
  public override suspend fun delete(dz: DropZoneEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __deleteAdapterOfDropZoneEntity.handle(_connection, dz)
  }

  // Re-runs and emits a fresh list whenever drop_zones changes.
  public override fun observeAll(): Flow<List<DropZoneEntity>> {
    // ORDER BY name uses SQLite's default binary collation, so the order is case-sensitive: "Zulu"
    // sorts before "alpha".
    val _sql: String = "SELECT * FROM drop_zones ORDER BY name"
    // The false means the query is not wrapped in a transaction. Only changes to drop_zones
    // trigger a rerun.
    return createFlow(__db, false, arrayOf("drop_zones")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes come by name from the SELECT * result, so the table's physical column order
        // doesn't matter. A column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevationM: Int = getColumnIndexOrThrow(_stmt, "elevationM")
        val _columnIndexOfTargetLat: Int = getColumnIndexOrThrow(_stmt, "targetLat")
        val _columnIndexOfTargetLon: Int = getColumnIndexOrThrow(_stmt, "targetLon")
        val _columnIndexOfLandingRule: Int = getColumnIndexOrThrow(_stmt, "landingRule")
        val _columnIndexOfLandingHeadings: Int = getColumnIndexOrThrow(_stmt, "landingHeadings")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfDefaultAircraft: Int = getColumnIndexOrThrow(_stmt, "defaultAircraft")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPatternSide: Int = getColumnIndexOrThrow(_stmt, "patternSide")
        // An empty table gives an empty list, never null.
        val _result: MutableList<DropZoneEntity> = mutableListOf()
        // step returns true once for each row and false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: DropZoneEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevationM: Double
          _tmpElevationM = _stmt.getDouble(_columnIndexOfElevationM)
          val _tmpTargetLat: Double?
          if (_stmt.isNull(_columnIndexOfTargetLat)) {
            _tmpTargetLat = null
          } else {
            _tmpTargetLat = _stmt.getDouble(_columnIndexOfTargetLat)
          }
          val _tmpTargetLon: Double?
          if (_stmt.isNull(_columnIndexOfTargetLon)) {
            _tmpTargetLon = null
          } else {
            _tmpTargetLon = _stmt.getDouble(_columnIndexOfTargetLon)
          }
          val _tmpLandingRule: String
          _tmpLandingRule = _stmt.getText(_columnIndexOfLandingRule)
          val _tmpLandingHeadings: String
          _tmpLandingHeadings = _stmt.getText(_columnIndexOfLandingHeadings)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpDefaultAircraft: String
          _tmpDefaultAircraft = _stmt.getText(_columnIndexOfDefaultAircraft)
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPatternSide: String?
          if (_stmt.isNull(_columnIndexOfPatternSide)) {
            _tmpPatternSide = null
          } else {
            _tmpPatternSide = _stmt.getText(_columnIndexOfPatternSide)
          }
          // Constructor arguments are positional, in the same order as the column list of the
          // insert.
          _item = DropZoneEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpElevationM,_tmpTargetLat,_tmpTargetLon,_tmpLandingRule,_tmpLandingHeadings,_tmpPhone,_tmpDefaultAircraft,_tmpMetarIcao,_tmpCreatedAt,_tmpPatternSide)
          _result.add(_item)
        }
        _result
      } finally {
        // finally closes the statement even when a read or the constructor throws, so it is never
        // left open on the connection.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<DropZoneEntity> {
    // Same query and row mapping as observeAll, but run once instead of being watched.
    val _sql: String = "SELECT * FROM drop_zones ORDER BY name"
    // The true, false pair asks for a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevationM: Int = getColumnIndexOrThrow(_stmt, "elevationM")
        val _columnIndexOfTargetLat: Int = getColumnIndexOrThrow(_stmt, "targetLat")
        val _columnIndexOfTargetLon: Int = getColumnIndexOrThrow(_stmt, "targetLon")
        val _columnIndexOfLandingRule: Int = getColumnIndexOrThrow(_stmt, "landingRule")
        val _columnIndexOfLandingHeadings: Int = getColumnIndexOrThrow(_stmt, "landingHeadings")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfDefaultAircraft: Int = getColumnIndexOrThrow(_stmt, "defaultAircraft")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPatternSide: Int = getColumnIndexOrThrow(_stmt, "patternSide")
        val _result: MutableList<DropZoneEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DropZoneEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevationM: Double
          _tmpElevationM = _stmt.getDouble(_columnIndexOfElevationM)
          val _tmpTargetLat: Double?
          if (_stmt.isNull(_columnIndexOfTargetLat)) {
            _tmpTargetLat = null
          } else {
            _tmpTargetLat = _stmt.getDouble(_columnIndexOfTargetLat)
          }
          val _tmpTargetLon: Double?
          if (_stmt.isNull(_columnIndexOfTargetLon)) {
            _tmpTargetLon = null
          } else {
            _tmpTargetLon = _stmt.getDouble(_columnIndexOfTargetLon)
          }
          val _tmpLandingRule: String
          _tmpLandingRule = _stmt.getText(_columnIndexOfLandingRule)
          val _tmpLandingHeadings: String
          _tmpLandingHeadings = _stmt.getText(_columnIndexOfLandingHeadings)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpDefaultAircraft: String
          _tmpDefaultAircraft = _stmt.getText(_columnIndexOfDefaultAircraft)
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPatternSide: String?
          if (_stmt.isNull(_columnIndexOfPatternSide)) {
            _tmpPatternSide = null
          } else {
            _tmpPatternSide = _stmt.getText(_columnIndexOfPatternSide)
          }
          _item = DropZoneEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpElevationM,_tmpTargetLat,_tmpTargetLon,_tmpLandingRule,_tmpLandingHeadings,_tmpPhone,_tmpDefaultAircraft,_tmpMetarIcao,_tmpCreatedAt,_tmpPatternSide)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flow emits null while no row has this id. Because every change to drop_zones reruns the
   * query, it also emits null again after the row is deleted.
   */
  public override fun observe(id: Long): Flow<DropZoneEntity?> {
    val _sql: String = "SELECT * FROM drop_zones WHERE id = ?"
    return createFlow(__db, false, arrayOf("drop_zones")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The statement's only placeholder is parameter 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevationM: Int = getColumnIndexOrThrow(_stmt, "elevationM")
        val _columnIndexOfTargetLat: Int = getColumnIndexOrThrow(_stmt, "targetLat")
        val _columnIndexOfTargetLon: Int = getColumnIndexOrThrow(_stmt, "targetLon")
        val _columnIndexOfLandingRule: Int = getColumnIndexOrThrow(_stmt, "landingRule")
        val _columnIndexOfLandingHeadings: Int = getColumnIndexOrThrow(_stmt, "landingHeadings")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfDefaultAircraft: Int = getColumnIndexOrThrow(_stmt, "defaultAircraft")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPatternSide: Int = getColumnIndexOrThrow(_stmt, "patternSide")
        val _result: DropZoneEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevationM: Double
          _tmpElevationM = _stmt.getDouble(_columnIndexOfElevationM)
          val _tmpTargetLat: Double?
          if (_stmt.isNull(_columnIndexOfTargetLat)) {
            _tmpTargetLat = null
          } else {
            _tmpTargetLat = _stmt.getDouble(_columnIndexOfTargetLat)
          }
          val _tmpTargetLon: Double?
          if (_stmt.isNull(_columnIndexOfTargetLon)) {
            _tmpTargetLon = null
          } else {
            _tmpTargetLon = _stmt.getDouble(_columnIndexOfTargetLon)
          }
          val _tmpLandingRule: String
          _tmpLandingRule = _stmt.getText(_columnIndexOfLandingRule)
          val _tmpLandingHeadings: String
          _tmpLandingHeadings = _stmt.getText(_columnIndexOfLandingHeadings)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpDefaultAircraft: String
          _tmpDefaultAircraft = _stmt.getText(_columnIndexOfDefaultAircraft)
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPatternSide: String?
          if (_stmt.isNull(_columnIndexOfPatternSide)) {
            _tmpPatternSide = null
          } else {
            _tmpPatternSide = _stmt.getText(_columnIndexOfPatternSide)
          }
          _result = DropZoneEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpElevationM,_tmpTargetLat,_tmpTargetLon,_tmpLandingRule,_tmpLandingHeadings,_tmpPhone,_tmpDefaultAircraft,_tmpMetarIcao,_tmpCreatedAt,_tmpPatternSide)
        } else {
          // No matching row: the flow still emits, with null, rather than skipping the emission.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observe. It returns null when no row has this id.
   */
  public override suspend fun get(id: Long): DropZoneEntity? {
    val _sql: String = "SELECT * FROM drop_zones WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevationM: Int = getColumnIndexOrThrow(_stmt, "elevationM")
        val _columnIndexOfTargetLat: Int = getColumnIndexOrThrow(_stmt, "targetLat")
        val _columnIndexOfTargetLon: Int = getColumnIndexOrThrow(_stmt, "targetLon")
        val _columnIndexOfLandingRule: Int = getColumnIndexOrThrow(_stmt, "landingRule")
        val _columnIndexOfLandingHeadings: Int = getColumnIndexOrThrow(_stmt, "landingHeadings")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfDefaultAircraft: Int = getColumnIndexOrThrow(_stmt, "defaultAircraft")
        val _columnIndexOfMetarIcao: Int = getColumnIndexOrThrow(_stmt, "metarIcao")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPatternSide: Int = getColumnIndexOrThrow(_stmt, "patternSide")
        val _result: DropZoneEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpElevationM: Double
          _tmpElevationM = _stmt.getDouble(_columnIndexOfElevationM)
          val _tmpTargetLat: Double?
          if (_stmt.isNull(_columnIndexOfTargetLat)) {
            _tmpTargetLat = null
          } else {
            _tmpTargetLat = _stmt.getDouble(_columnIndexOfTargetLat)
          }
          val _tmpTargetLon: Double?
          if (_stmt.isNull(_columnIndexOfTargetLon)) {
            _tmpTargetLon = null
          } else {
            _tmpTargetLon = _stmt.getDouble(_columnIndexOfTargetLon)
          }
          val _tmpLandingRule: String
          _tmpLandingRule = _stmt.getText(_columnIndexOfLandingRule)
          val _tmpLandingHeadings: String
          _tmpLandingHeadings = _stmt.getText(_columnIndexOfLandingHeadings)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpDefaultAircraft: String
          _tmpDefaultAircraft = _stmt.getText(_columnIndexOfDefaultAircraft)
          val _tmpMetarIcao: String?
          if (_stmt.isNull(_columnIndexOfMetarIcao)) {
            _tmpMetarIcao = null
          } else {
            _tmpMetarIcao = _stmt.getText(_columnIndexOfMetarIcao)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPatternSide: String?
          if (_stmt.isNull(_columnIndexOfPatternSide)) {
            _tmpPatternSide = null
          } else {
            _tmpPatternSide = _stmt.getText(_columnIndexOfPatternSide)
          }
          _result = DropZoneEntity(_tmpId,_tmpName,_tmpLatitude,_tmpLongitude,_tmpElevationM,_tmpTargetLat,_tmpTargetLon,_tmpLandingRule,_tmpLandingHeadings,_tmpPhone,_tmpDefaultAircraft,_tmpMetarIcao,_tmpCreatedAt,_tmpPatternSide)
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
