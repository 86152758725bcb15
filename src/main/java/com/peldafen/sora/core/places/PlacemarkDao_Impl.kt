package com.peldafen.sora.core.places

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlacemarkDao_Impl(
  __db: RoomDatabase,
) : PlacemarkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFolderEntity: EntityInsertAdapter<FolderEntity>

  private val __insertAdapterOfPlacemarkEntity: EntityInsertAdapter<PlacemarkEntity>

  private val __insertAdapterOfImageOverlayEntity: EntityInsertAdapter<ImageOverlayEntity>

  private val __insertAdapterOfWorkspaceEntity: EntityInsertAdapter<WorkspaceEntity>

  private val __deleteAdapterOfFolderEntity: EntityDeleteOrUpdateAdapter<FolderEntity>

  private val __deleteAdapterOfPlacemarkEntity: EntityDeleteOrUpdateAdapter<PlacemarkEntity>

  private val __deleteAdapterOfImageOverlayEntity: EntityDeleteOrUpdateAdapter<ImageOverlayEntity>

  private val __deleteAdapterOfWorkspaceEntity: EntityDeleteOrUpdateAdapter<WorkspaceEntity>

  private val __updateAdapterOfFolderEntity: EntityDeleteOrUpdateAdapter<FolderEntity>

  private val __updateAdapterOfPlacemarkEntity: EntityDeleteOrUpdateAdapter<PlacemarkEntity>

  private val __updateAdapterOfImageOverlayEntity: EntityDeleteOrUpdateAdapter<ImageOverlayEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFolderEntity = object : EntityInsertAdapter<FolderEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `placemark_folders` (`id`,`name`,`visible`,`color`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.color)
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__insertAdapterOfPlacemarkEntity = object : EntityInsertAdapter<PlacemarkEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `placemarks` (`id`,`folderId`,`type`,`name`,`description`,`color`,`pointsJson`,`createdAt`,`updatedAt`,`alertRadiusM`,`visible`,`activity`,`steps`,`statsJson`,`photoPath`,`planJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlacemarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.folderId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.color)
        statement.bindText(7, entity.pointsJson)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        val _tmpAlertRadiusM: Double? = entity.alertRadiusM
        if (_tmpAlertRadiusM == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpAlertRadiusM)
        }
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpActivity: String? = entity.activity
        if (_tmpActivity == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpActivity)
        }
        val _tmpSteps: Int? = entity.steps
        if (_tmpSteps == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSteps.toLong())
        }
        val _tmpStatsJson: String? = entity.statsJson
        if (_tmpStatsJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpStatsJson)
        }
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpPhotoPath)
        }
        val _tmpPlanJson: String? = entity.planJson
        if (_tmpPlanJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPlanJson)
        }
      }
    }
    this.__insertAdapterOfImageOverlayEntity = object : EntityInsertAdapter<ImageOverlayEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `image_overlays` (`id`,`name`,`filePath`,`tlLat`,`tlLon`,`trLat`,`trLon`,`brLat`,`brLon`,`blLat`,`blLon`,`opacity`,`visible`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ImageOverlayEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filePath)
        statement.bindDouble(4, entity.tlLat)
        statement.bindDouble(5, entity.tlLon)
        statement.bindDouble(6, entity.trLat)
        statement.bindDouble(7, entity.trLon)
        statement.bindDouble(8, entity.brLat)
        statement.bindDouble(9, entity.brLon)
        statement.bindDouble(10, entity.blLat)
        statement.bindDouble(11, entity.blLon)
        statement.bindDouble(12, entity.opacity.toDouble())
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindLong(14, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorkspaceEntity = object : EntityInsertAdapter<WorkspaceEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `workspaces` (`id`,`name`,`configJson`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorkspaceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.configJson)
        statement.bindLong(4, entity.createdAt)
      }
    }
    this.__deleteAdapterOfFolderEntity = object : EntityDeleteOrUpdateAdapter<FolderEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `placemark_folders` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfPlacemarkEntity = object : EntityDeleteOrUpdateAdapter<PlacemarkEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `placemarks` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PlacemarkEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfImageOverlayEntity = object : EntityDeleteOrUpdateAdapter<ImageOverlayEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `image_overlays` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ImageOverlayEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__deleteAdapterOfWorkspaceEntity = object : EntityDeleteOrUpdateAdapter<WorkspaceEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `workspaces` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorkspaceEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfFolderEntity = object : EntityDeleteOrUpdateAdapter<FolderEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `placemark_folders` SET `id` = ?,`name` = ?,`visible` = ?,`color` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.color)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.id)
      }
    }
    this.__updateAdapterOfPlacemarkEntity = object : EntityDeleteOrUpdateAdapter<PlacemarkEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `placemarks` SET `id` = ?,`folderId` = ?,`type` = ?,`name` = ?,`description` = ?,`color` = ?,`pointsJson` = ?,`createdAt` = ?,`updatedAt` = ?,`alertRadiusM` = ?,`visible` = ?,`activity` = ?,`steps` = ?,`statsJson` = ?,`photoPath` = ?,`planJson` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PlacemarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.folderId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.color)
        statement.bindText(7, entity.pointsJson)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        val _tmpAlertRadiusM: Double? = entity.alertRadiusM
        if (_tmpAlertRadiusM == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpAlertRadiusM)
        }
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpActivity: String? = entity.activity
        if (_tmpActivity == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpActivity)
        }
        val _tmpSteps: Int? = entity.steps
        if (_tmpSteps == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSteps.toLong())
        }
        val _tmpStatsJson: String? = entity.statsJson
        if (_tmpStatsJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpStatsJson)
        }
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpPhotoPath)
        }
        val _tmpPlanJson: String? = entity.planJson
        if (_tmpPlanJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPlanJson)
        }
        statement.bindLong(17, entity.id)
      }
    }
    this.__updateAdapterOfImageOverlayEntity = object : EntityDeleteOrUpdateAdapter<ImageOverlayEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `image_overlays` SET `id` = ?,`name` = ?,`filePath` = ?,`tlLat` = ?,`tlLon` = ?,`trLat` = ?,`trLon` = ?,`brLat` = ?,`brLon` = ?,`blLat` = ?,`blLon` = ?,`opacity` = ?,`visible` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ImageOverlayEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filePath)
        statement.bindDouble(4, entity.tlLat)
        statement.bindDouble(5, entity.tlLon)
        statement.bindDouble(6, entity.trLat)
        statement.bindDouble(7, entity.trLon)
        statement.bindDouble(8, entity.brLat)
        statement.bindDouble(9, entity.brLon)
        statement.bindDouble(10, entity.blLat)
        statement.bindDouble(11, entity.blLon)
        statement.bindDouble(12, entity.opacity.toDouble())
        val _tmp: Int = if (entity.visible) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.id)
      }
    }
  }

  public override suspend fun insertFolder(folder: FolderEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFolderEntity.insertAndReturnId(_connection, folder)
    _result
  }

  public override suspend fun insert(p: PlacemarkEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlacemarkEntity.insertAndReturnId(_connection, p)
    _result
  }

  public override suspend fun insertAll(list: List<PlacemarkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlacemarkEntity.insert(_connection, list)
  }

  public override suspend fun insertOverlay(o: ImageOverlayEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfImageOverlayEntity.insertAndReturnId(_connection, o)
    _result
  }

  public override suspend fun insertWorkspace(w: WorkspaceEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorkspaceEntity.insertAndReturnId(_connection, w)
    _result
  }

  public override suspend fun deleteFolder(folder: FolderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFolderEntity.handle(_connection, folder)
  }

  public override suspend fun delete(p: PlacemarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPlacemarkEntity.handle(_connection, p)
  }

  public override suspend fun deleteOverlay(o: ImageOverlayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfImageOverlayEntity.handle(_connection, o)
  }

  public override suspend fun deleteWorkspace(w: WorkspaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfWorkspaceEntity.handle(_connection, w)
  }

  public override suspend fun updateFolder(folder: FolderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFolderEntity.handle(_connection, folder)
  }

  public override suspend fun update(p: PlacemarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPlacemarkEntity.handle(_connection, p)
  }

  public override suspend fun updateOverlay(o: ImageOverlayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfImageOverlayEntity.handle(_connection, o)
  }

  public override suspend fun importInto(folder: FolderEntity, items: List<PlacemarkEntity>): Long = performInTransactionSuspending(__db) {
    super@PlacemarkDao_Impl.importInto(folder, items)
  }

  public override fun observeFolders(): Flow<List<FolderEntity>> {
    val _sql: String = "SELECT * FROM placemark_folders ORDER BY name"
    return createFlow(__db, false, arrayOf("placemark_folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FolderEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FolderEntity(_tmpId,_tmpName,_tmpVisible,_tmpColor,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun folders(): List<FolderEntity> {
    val _sql: String = "SELECT * FROM placemark_folders ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FolderEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FolderEntity(_tmpId,_tmpName,_tmpVisible,_tmpColor,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<PlacemarkEntity>> {
    val _sql: String = "SELECT * FROM placemarks ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("placemarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeVisible(): Flow<List<PlacemarkEntity>> {
    val _sql: String =
        "SELECT p.* FROM placemarks p JOIN placemark_folders f ON p.folderId = f.id WHERE f.visible = 1 AND p.visible = 1"
    return createFlow(__db, false, arrayOf("placemarks", "placemark_folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTracks(): Flow<List<PlacemarkEntity>> {
    val _sql: String = "SELECT * FROM placemarks WHERE type = 'TRACK' ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("placemarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun inFolder(folderId: Long): List<PlacemarkEntity> {
    val _sql: String = "SELECT * FROM placemarks WHERE folderId = ? ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: Long): Flow<PlacemarkEntity?> {
    val _sql: String = "SELECT * FROM placemarks WHERE id = ?"
    return createFlow(__db, false, arrayOf("placemarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: PlacemarkEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _result = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: Long): PlacemarkEntity? {
    val _sql: String = "SELECT * FROM placemarks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: PlacemarkEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _result = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun alertWaypoints(): List<PlacemarkEntity> {
    val _sql: String =
        "SELECT * FROM placemarks WHERE type = 'WAYPOINT' AND alertRadiusM IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun search(q: String): List<PlacemarkEntity> {
    val _sql: String =
        "SELECT * FROM placemarks WHERE name LIKE '%' || ? || '%' ORDER BY name LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, q)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAlertRadiusM: Int = getColumnIndexOrThrow(_stmt, "alertRadiusM")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfActivity: Int = getColumnIndexOrThrow(_stmt, "activity")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfStatsJson: Int = getColumnIndexOrThrow(_stmt, "statsJson")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _result: MutableList<PlacemarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlacemarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFolderId: Long
          _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAlertRadiusM: Double?
          if (_stmt.isNull(_columnIndexOfAlertRadiusM)) {
            _tmpAlertRadiusM = null
          } else {
            _tmpAlertRadiusM = _stmt.getDouble(_columnIndexOfAlertRadiusM)
          }
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpActivity: String?
          if (_stmt.isNull(_columnIndexOfActivity)) {
            _tmpActivity = null
          } else {
            _tmpActivity = _stmt.getText(_columnIndexOfActivity)
          }
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpStatsJson: String?
          if (_stmt.isNull(_columnIndexOfStatsJson)) {
            _tmpStatsJson = null
          } else {
            _tmpStatsJson = _stmt.getText(_columnIndexOfStatsJson)
          }
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          _item = PlacemarkEntity(_tmpId,_tmpFolderId,_tmpType,_tmpName,_tmpDescription,_tmpColor,_tmpPointsJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpAlertRadiusM,_tmpVisible,_tmpActivity,_tmpSteps,_tmpStatsJson,_tmpPhotoPath,_tmpPlanJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOverlays(): Flow<List<ImageOverlayEntity>> {
    val _sql: String = "SELECT * FROM image_overlays ORDER BY name"
    return createFlow(__db, false, arrayOf("image_overlays")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfTlLat: Int = getColumnIndexOrThrow(_stmt, "tlLat")
        val _columnIndexOfTlLon: Int = getColumnIndexOrThrow(_stmt, "tlLon")
        val _columnIndexOfTrLat: Int = getColumnIndexOrThrow(_stmt, "trLat")
        val _columnIndexOfTrLon: Int = getColumnIndexOrThrow(_stmt, "trLon")
        val _columnIndexOfBrLat: Int = getColumnIndexOrThrow(_stmt, "brLat")
        val _columnIndexOfBrLon: Int = getColumnIndexOrThrow(_stmt, "brLon")
        val _columnIndexOfBlLat: Int = getColumnIndexOrThrow(_stmt, "blLat")
        val _columnIndexOfBlLon: Int = getColumnIndexOrThrow(_stmt, "blLon")
        val _columnIndexOfOpacity: Int = getColumnIndexOrThrow(_stmt, "opacity")
        val _columnIndexOfVisible: Int = getColumnIndexOrThrow(_stmt, "visible")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ImageOverlayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageOverlayEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpTlLat: Double
          _tmpTlLat = _stmt.getDouble(_columnIndexOfTlLat)
          val _tmpTlLon: Double
          _tmpTlLon = _stmt.getDouble(_columnIndexOfTlLon)
          val _tmpTrLat: Double
          _tmpTrLat = _stmt.getDouble(_columnIndexOfTrLat)
          val _tmpTrLon: Double
          _tmpTrLon = _stmt.getDouble(_columnIndexOfTrLon)
          val _tmpBrLat: Double
          _tmpBrLat = _stmt.getDouble(_columnIndexOfBrLat)
          val _tmpBrLon: Double
          _tmpBrLon = _stmt.getDouble(_columnIndexOfBrLon)
          val _tmpBlLat: Double
          _tmpBlLat = _stmt.getDouble(_columnIndexOfBlLat)
          val _tmpBlLon: Double
          _tmpBlLon = _stmt.getDouble(_columnIndexOfBlLon)
          val _tmpOpacity: Float
          _tmpOpacity = _stmt.getDouble(_columnIndexOfOpacity).toFloat()
          val _tmpVisible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVisible).toInt()
          _tmpVisible = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ImageOverlayEntity(_tmpId,_tmpName,_tmpFilePath,_tmpTlLat,_tmpTlLon,_tmpTrLat,_tmpTrLon,_tmpBrLat,_tmpBrLon,_tmpBlLat,_tmpBlLon,_tmpOpacity,_tmpVisible,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWorkspaces(): Flow<List<WorkspaceEntity>> {
    val _sql: String = "SELECT * FROM workspaces ORDER BY name"
    return createFlow(__db, false, arrayOf("workspaces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorkspaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkspaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpConfigJson: String
          _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorkspaceEntity(_tmpId,_tmpName,_tmpConfigJson,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setVisible(id: Long, visible: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE placemarks SET visible = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (visible) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setVisible(ids: List<Long>, visible: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE placemarks SET visible = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (visible) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
