/*
 * Implements GearDao on a Room database for three tables, rigs, rig_components and service_rules.
 * On the way in, each entity is turned into bound SQL parameters; on the way out, each result row
 * is turned back into an entity. The constructor builds one insert, delete or update adapter per
 * entity kind, and each adapter-backed write method passes its entity to the matching adapter
 * inside a suspending write transaction. Reads come in two forms: suspend functions that run a
 * query once, and Flow functions whose query Room reruns whenever a named table changes. setActive
 * is the one write that prepares its own SQL instead of going through an adapter.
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
 * These suppressions only silence unchecked-cast and local-variable naming warnings for the
 * underscore-prefixed names used throughout; they do not change behaviour.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class GearDao_Impl(
  __db: RoomDatabase,
) : GearDao {
  /**
   * The database every method runs against. Each read and write gets its connection from it
   * through performSuspending or createFlow; no method holds on to a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on every insertRig call. It holds the INSERT text for rigs and
   * the order in which RigEntity fields fill its twelve placeholders.
   */
  private val __insertAdapterOfRigEntity: EntityInsertAdapter<RigEntity>

  /**
   * Used only by insertComponent; components have no update adapter, so this class can insert and
   * delete them but not change them in place.
   */
  private val __insertAdapterOfComponentEntity: EntityInsertAdapter<ComponentEntity>

  /**
   * Used only by insertRule; rules also have an update adapter below, unlike components.
   */
  private val __insertAdapterOfServiceRuleEntity: EntityInsertAdapter<ServiceRuleEntity>

  /**
   * The delete adapters match a row by id alone, so every other field of the entity passed in has
   * no effect on which row is removed.
   */
  private val __deleteAdapterOfRigEntity: EntityDeleteOrUpdateAdapter<RigEntity>

  private val __deleteAdapterOfComponentEntity: EntityDeleteOrUpdateAdapter<ComponentEntity>

  private val __deleteAdapterOfServiceRuleEntity: EntityDeleteOrUpdateAdapter<ServiceRuleEntity>

  /**
   * Update adapters exist only for rigs and service rules.
   */
  private val __updateAdapterOfRigEntity: EntityDeleteOrUpdateAdapter<RigEntity>

  private val __updateAdapterOfServiceRuleEntity: EntityDeleteOrUpdateAdapter<ServiceRuleEntity>
  /**
   * Assigns the database first, then builds each adapter. The adapters only carry SQL text and
   * binding logic, so none of them touches the database until a DAO method hands it a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRigEntity = object : EntityInsertAdapter<RigEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted without
      // an explicit id, while any other id is written as given. OR ABORT makes a constraint
      // violation fail the statement and surface as an exception, rather than replacing or
      // skipping the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `rigs` (`id`,`name`,`container`,`mainCanopy`,`mainSizeSqft`,`reserveCanopy`,`reserveSizeSqft`,`aadType`,`notes`,`archived`,`isActive`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RigEntity) {
        // Placeholder positions are 1-based and must follow the column list in the SQL exactly.
        // Adding a column means adding it both to the SQL text and to this binding sequence, at
        // the same position.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.container)
        statement.bindText(4, entity.mainCanopy)
        // Int sizes are widened to Long for binding. The readers below narrow them back with
        // toInt, which keeps only the low 32 bits of whatever is stored.
        statement.bindLong(5, entity.mainSizeSqft.toLong())
        statement.bindText(6, entity.reserveCanopy)
        statement.bindLong(7, entity.reserveSizeSqft.toLong())
        statement.bindText(8, entity.aadType)
        statement.bindText(9, entity.notes)
        // Booleans are stored as 1 or 0. The readers treat any non-zero value as true, so a stored
        // 2 would also read back as true.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.createdAt)
      }
    }
    this.__insertAdapterOfComponentEntity = object : EntityInsertAdapter<ComponentEntity>() {
      // Uses the same nullif(?, 0) id rule as rigs. rigId is bound exactly as given; nothing in
      // this adapter checks that a rig with that id exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `rig_components` (`id`,`rigId`,`name`,`serial`,`manufactured`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ComponentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.rigId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.serial)
        statement.bindText(5, entity.manufactured)
      }
    }
    this.__insertAdapterOfServiceRuleEntity = object : EntityInsertAdapter<ServiceRuleEntity>() {
      // Seven placeholders for seven columns; lastServiceDate is the only one that can be bound as
      // NULL.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `service_rules` (`id`,`rigId`,`label`,`kind`,`interval`,`lastServiceJumpCount`,`lastServiceDate`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceRuleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.rigId)
        statement.bindText(3, entity.label)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.interval.toLong())
        statement.bindLong(6, entity.lastServiceJumpCount.toLong())
        // The date is read once into a local so Kotlin can smart-cast it to Long after the null
        // check. A null date binds SQL NULL rather than any number.
        val _tmpLastServiceDate: Long? = entity.lastServiceDate
        if (_tmpLastServiceDate == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLastServiceDate)
        }
      }
    }
    this.__deleteAdapterOfRigEntity = object : EntityDeleteOrUpdateAdapter<RigEntity>() {
      // Matches by primary key only. If no row has that id, the statement changes nothing and
      // raises no error, and deleteRig returns Unit, so a miss is silent to the caller.
      protected override fun createQuery(): String = "DELETE FROM `rigs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RigEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfComponentEntity = object : EntityDeleteOrUpdateAdapter<ComponentEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `rig_components` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ComponentEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfServiceRuleEntity = object : EntityDeleteOrUpdateAdapter<ServiceRuleEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `service_rules` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceRuleEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfRigEntity = object : EntityDeleteOrUpdateAdapter<RigEntity>() {
      // The id appears in both SET and WHERE, and both positions receive the same entity.id. The
      // row therefore keeps its id, and every other column is overwritten with the entity's
      // values. If the id matches no row, nothing is updated and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `rigs` SET `id` = ?,`name` = ?,`container` = ?,`mainCanopy` = ?,`mainSizeSqft` = ?,`reserveCanopy` = ?,`reserveSizeSqft` = ?,`aadType` = ?,`notes` = ?,`archived` = ?,`isActive` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RigEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.container)
        statement.bindText(4, entity.mainCanopy)
        statement.bindLong(5, entity.mainSizeSqft.toLong())
        statement.bindText(6, entity.reserveCanopy)
        statement.bindLong(7, entity.reserveSizeSqft.toLong())
        statement.bindText(8, entity.aadType)
        statement.bindText(9, entity.notes)
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.isActive) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.createdAt)
        // This thirteenth placeholder is the WHERE id. It has to stay last because in the SQL it
        // follows the twelve SET placeholders.
        statement.bindLong(13, entity.id)
      }
    }
    this.__updateAdapterOfServiceRuleEntity = object : EntityDeleteOrUpdateAdapter<ServiceRuleEntity>() {
      // Follows the same pattern as the rig update: id is set to its own value, so only the other
      // six columns can change. That includes clearing lastServiceDate back to NULL when the
      // entity carries null.
      protected override fun createQuery(): String = "UPDATE OR ABORT `service_rules` SET `id` = ?,`rigId` = ?,`label` = ?,`kind` = ?,`interval` = ?,`lastServiceJumpCount` = ?,`lastServiceDate` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceRuleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.rigId)
        statement.bindText(3, entity.label)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.interval.toLong())
        statement.bindLong(6, entity.lastServiceJumpCount.toLong())
        val _tmpLastServiceDate: Long? = entity.lastServiceDate
        if (_tmpLastServiceDate == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLastServiceDate)
        }
        // Binds the WHERE clause's id after the seven SET values.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Runs as a write (isReadOnly false) inside a transaction (inTransaction true), so a failing
   * insert leaves no partial change. insertAndReturnId returns the rowid of the new row, which is
   * how a caller that passed id 0 learns where the row landed.
   */
  public override suspend fun insertRig(rig: RigEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfRigEntity.insertAndReturnId(_connection, rig)
    _result
  }

  /**
   * Takes the same write-transaction path as insertRig. The component's rigId is written as given;
   * this method does not look up the rig.
   */
  public override suspend fun insertComponent(component: ComponentEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfComponentEntity.insertAndReturnId(_connection, component)
    _result
  }

  /**
   * Takes the same write-transaction path as insertRig; the returned Long is the new row's rowid.
   */
  public override suspend fun insertRule(rule: ServiceRuleEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfServiceRuleEntity.insertAndReturnId(_connection, rule)
    _result
  }

  /**
   * handle's affected-row count is dropped here. This method runs no statement against
   * rig_components or service_rules; whether rows there that point at the deleted rig remain
   * depends on the table definitions.
   */
  public override suspend fun deleteRig(rig: RigEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __deleteAdapterOfRigEntity.handle(_connection, rig)
  }

  /**
   * Removes the component row whose id matches; other fields of the passed entity are ignored.
   */
  public override suspend fun deleteComponent(component: ComponentEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfComponentEntity.handle(_connection, component)
  }

  /**
   * Removes the rule row whose id matches; other fields of the passed entity are ignored.
   */
  public override suspend fun deleteRule(rule: ServiceRuleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfServiceRuleEntity.handle(_connection, rule)
  }

  /**
   * Overwrites every column of the row with the matching id, so callers must pass a fully
   * populated entity, not just the fields they changed. Passing a stale copy reverts any columns
   * written since that copy was read.
   */
  public override suspend fun updateRig(rig: RigEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfRigEntity.handle(_connection, rig)
  }

  /**
   * Also writes all columns of the rule. To change one value, read the rule, copy it with the new
   * value and pass the copy.
   */
  public override suspend fun updateRule(rule: ServiceRuleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfServiceRuleEntity.handle(_connection, rule)
  }

  public override fun observeRigs(): Flow<List<RigEntity>> {
    // Rows with archived 0 sort before rows with archived 1, and each group is ordered by name.
    // For example, archived Alpha, unarchived Zulu and unarchived Bravo come out as Bravo, Zulu,
    // Alpha.
    val _sql: String = "SELECT * FROM rigs ORDER BY archived, name"
    // createFlow reruns the block and emits a new list whenever the rigs table is written through
    // this database. Only rigs is observed, which is the only table this query reads.
    return createFlow(__db, false, arrayOf("rigs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions come from names rather than from the order SELECT * returns. If a
        // column is missing from the table, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RigEntity> = mutableListOf()
        // step advances to the next row and returns false after the last one, so an empty table
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: RigEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional and must follow RigEntity's constructor order. Swapping
          // two String columns would compile but put, for example, the container into the name.
          _item =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
          _result.add(_item)
        }
        // A new list is built on every run, so a list emitted earlier is never mutated by a later
        // change.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeRigs(): List<RigEntity> {
    // Only rows whose archived value is exactly 0 are returned; isActive plays no part here. A rig
    // that is both active and archived is therefore left out.
    val _sql: String = "SELECT * FROM rigs WHERE archived = 0 ORDER BY name"
    // Reads use isReadOnly true and no transaction, and return one snapshot instead of a stream.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RigEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allRigs(): List<RigEntity> {
    // Unlike observeRigs, this orders by name alone, so archived and unarchived rigs are
    // interleaved alphabetically.
    val _sql: String = "SELECT * FROM rigs ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RigEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRig(id: Long): Flow<RigEntity?> {
    // The Flow emits null whenever no row has this id, including after the rig is deleted. It
    // emits again on any write to rigs, even a write to a different rig, so collectors may see the
    // same value repeated.
    val _sql: String = "SELECT * FROM rigs WHERE id = ?"
    return createFlow(__db, false, arrayOf("rigs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound again on every rerun, because each run prepares a new statement.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: RigEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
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
   * One-shot counterpart of observeRig: it returns null when no row matches and reads only once.
   */
  public override suspend fun rig(id: Long): RigEntity? {
    val _sql: String = "SELECT * FROM rigs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: RigEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun currentRig(): RigEntity? {
    // LIMIT 1 with no ORDER BY means that if several rows have isActive 1 and archived 0, the
    // query does not fix which one is returned. setActive clears the flag on every row whose id
    // differs from its argument, which keeps this to one candidate row per id. An active rig that
    // is archived yields null.
    val _sql: String = "SELECT * FROM rigs WHERE isActive = 1 AND archived = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfMainCanopy: Int = getColumnIndexOrThrow(_stmt, "mainCanopy")
        val _columnIndexOfMainSizeSqft: Int = getColumnIndexOrThrow(_stmt, "mainSizeSqft")
        val _columnIndexOfReserveCanopy: Int = getColumnIndexOrThrow(_stmt, "reserveCanopy")
        val _columnIndexOfReserveSizeSqft: Int = getColumnIndexOrThrow(_stmt, "reserveSizeSqft")
        val _columnIndexOfAadType: Int = getColumnIndexOrThrow(_stmt, "aadType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: RigEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpContainer: String
          _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          val _tmpMainCanopy: String
          _tmpMainCanopy = _stmt.getText(_columnIndexOfMainCanopy)
          val _tmpMainSizeSqft: Int
          _tmpMainSizeSqft = _stmt.getLong(_columnIndexOfMainSizeSqft).toInt()
          val _tmpReserveCanopy: String
          _tmpReserveCanopy = _stmt.getText(_columnIndexOfReserveCanopy)
          val _tmpReserveSizeSqft: Int
          _tmpReserveSizeSqft = _stmt.getLong(_columnIndexOfReserveSizeSqft).toInt()
          val _tmpAadType: String
          _tmpAadType = _stmt.getText(_columnIndexOfAadType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpIsActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              RigEntity(_tmpId,_tmpName,_tmpContainer,_tmpMainCanopy,_tmpMainSizeSqft,_tmpReserveCanopy,_tmpReserveSizeSqft,_tmpAadType,_tmpNotes,_tmpArchived,_tmpIsActive,_tmpCreatedAt)
        } else {
          // null also covers the case where setActive was last given an id that matched no row,
          // because that call clears the flag on every rig.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeComponents(rigId: Long): Flow<List<ComponentEntity>> {
    // Returns only components whose rigId equals the argument, sorted by name; a rig with no
    // components yields an empty list.
    val _sql: String = "SELECT * FROM rig_components WHERE rigId = ? ORDER BY name"
    // Observes rig_components only, so changing or deleting the rig itself does not trigger a new
    // emission here unless that also writes to rig_components.
    return createFlow(__db, false, arrayOf("rig_components")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rigId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSerial: Int = getColumnIndexOrThrow(_stmt, "serial")
        val _columnIndexOfManufactured: Int = getColumnIndexOrThrow(_stmt, "manufactured")
        val _result: MutableList<ComponentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ComponentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRigId: Long
          _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSerial: String
          _tmpSerial = _stmt.getText(_columnIndexOfSerial)
          val _tmpManufactured: String
          _tmpManufactured = _stmt.getText(_columnIndexOfManufactured)
          // Positional arguments must follow ComponentEntity's constructor order.
          _item = ComponentEntity(_tmpId,_tmpRigId,_tmpName,_tmpSerial,_tmpManufactured)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRules(rigId: Long): Flow<List<ServiceRuleEntity>> {
    // Returns the rules of one rig, ordered by label, with the same empty-list result when the rig
    // has none.
    val _sql: String = "SELECT * FROM service_rules WHERE rigId = ? ORDER BY label"
    // Watches service_rules only. A write to any rig's rules reruns this query, even when the rows
    // for this rigId did not change.
    return createFlow(__db, false, arrayOf("service_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rigId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfLastServiceJumpCount: Int = getColumnIndexOrThrow(_stmt,
            "lastServiceJumpCount")
        val _columnIndexOfLastServiceDate: Int = getColumnIndexOrThrow(_stmt, "lastServiceDate")
        val _result: MutableList<ServiceRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceRuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRigId: Long
          _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpInterval: Int
          // interval and lastServiceJumpCount are narrowed from Long with toInt, keeping the low
          // 32 bits, just as the rig sizes are.
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpLastServiceJumpCount: Int
          _tmpLastServiceJumpCount = _stmt.getLong(_columnIndexOfLastServiceJumpCount).toInt()
          val _tmpLastServiceDate: Long?
          if (_stmt.isNull(_columnIndexOfLastServiceDate)) {
            _tmpLastServiceDate = null
          } else {
            _tmpLastServiceDate = _stmt.getLong(_columnIndexOfLastServiceDate)
          }
          _item =
              ServiceRuleEntity(_tmpId,_tmpRigId,_tmpLabel,_tmpKind,_tmpInterval,_tmpLastServiceJumpCount,_tmpLastServiceDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allRules(): List<ServiceRuleEntity> {
    // There is no ORDER BY, so rows come back in whatever order SQLite produces them; callers
    // should not rely on that order.
    val _sql: String = "SELECT * FROM service_rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfLastServiceJumpCount: Int = getColumnIndexOrThrow(_stmt,
            "lastServiceJumpCount")
        val _columnIndexOfLastServiceDate: Int = getColumnIndexOrThrow(_stmt, "lastServiceDate")
        val _result: MutableList<ServiceRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceRuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRigId: Long
          _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpInterval: Int
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpLastServiceJumpCount: Int
          _tmpLastServiceJumpCount = _stmt.getLong(_columnIndexOfLastServiceJumpCount).toInt()
          val _tmpLastServiceDate: Long?
          if (_stmt.isNull(_columnIndexOfLastServiceDate)) {
            _tmpLastServiceDate = null
          } else {
            _tmpLastServiceDate = _stmt.getLong(_columnIndexOfLastServiceDate)
          }
          _item =
              ServiceRuleEntity(_tmpId,_tmpRigId,_tmpLabel,_tmpKind,_tmpInterval,_tmpLastServiceJumpCount,_tmpLastServiceDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllRules(): Flow<List<ServiceRuleEntity>> {
    // The same unordered query as allRules, but as a Flow. It re-emits the full list of every
    // rig's rules on any write to service_rules.
    val _sql: String = "SELECT * FROM service_rules"
    return createFlow(__db, false, arrayOf("service_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfLastServiceJumpCount: Int = getColumnIndexOrThrow(_stmt,
            "lastServiceJumpCount")
        val _columnIndexOfLastServiceDate: Int = getColumnIndexOrThrow(_stmt, "lastServiceDate")
        val _result: MutableList<ServiceRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceRuleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRigId: Long
          _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpInterval: Int
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpLastServiceJumpCount: Int
          _tmpLastServiceJumpCount = _stmt.getLong(_columnIndexOfLastServiceJumpCount).toInt()
          val _tmpLastServiceDate: Long?
          if (_stmt.isNull(_columnIndexOfLastServiceDate)) {
            _tmpLastServiceDate = null
          } else {
            _tmpLastServiceDate = _stmt.getLong(_columnIndexOfLastServiceDate)
          }
          _item =
              ServiceRuleEntity(_tmpId,_tmpRigId,_tmpLabel,_tmpKind,_tmpInterval,_tmpLastServiceJumpCount,_tmpLastServiceDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a single write transaction that touches every row of rigs, not only the chosen one.
   */
  public override suspend fun setActive(rigId: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE rigs SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, rigId)
      // A single step executes the UPDATE. It produces no rows, so the Boolean that step returns
      // is ignored.
      _stmt.step()
    } finally {
      // The statement is closed in finally, so a failed update still releases it, and the
      // exception then leaves the surrounding transaction without committing.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column here maps directly to Long, Int, String or Boolean, so this class
     * needs no type converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
