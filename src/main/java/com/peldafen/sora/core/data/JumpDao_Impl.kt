package com.peldafen.sora.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JumpDao_Impl(
  __db: RoomDatabase,
) : JumpDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfJumpEntity: EntityInsertAdapter<JumpEntity> =
      object : EntityInsertAdapter<JumpEntity>() {
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `jumps` (`id`,`jumpNumber`,`startedAt`,`dzId`,`dzName`,`aircraft`,`jumpType`,`rigId`,`exitAltitudeFt`,`deployAltitudeFt`,`freefallSeconds`,`canopySeconds`,`maxDescentRateMps`,`landingLat`,`landingLon`,`distanceToTargetM`,`cutaway`,`notes`,`photoUris`,`windsAloftJson`,`isDraft`,`source`,`signatureName`,`signatureLicence`,`signaturePath`,`canopyAirspeedMps`,`canopyDescentMps`,`shareId`,`shareVisibility`,`shareUrl`,`sharedAt`,`shareSyncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: JumpEntity) {
          statement.bindLong(1, entity.id)
          statement.bindLong(2, entity.jumpNumber.toLong())
          statement.bindLong(3, entity.startedAt)
          val _tmpDzId: Long? = entity.dzId
          if (_tmpDzId == null) {
            statement.bindNull(4)
          } else {
            statement.bindLong(4, _tmpDzId)
          }
          statement.bindText(5, entity.dzName)
          statement.bindText(6, entity.aircraft)
          statement.bindText(7, entity.jumpType)
          val _tmpRigId: Long? = entity.rigId
          if (_tmpRigId == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpRigId)
          }
          val _tmpExitAltitudeFt: Int? = entity.exitAltitudeFt
          if (_tmpExitAltitudeFt == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpExitAltitudeFt.toLong())
          }
          val _tmpDeployAltitudeFt: Int? = entity.deployAltitudeFt
          if (_tmpDeployAltitudeFt == null) {
            statement.bindNull(10)
          } else {
            statement.bindLong(10, _tmpDeployAltitudeFt.toLong())
          }
          val _tmpFreefallSeconds: Int? = entity.freefallSeconds
          if (_tmpFreefallSeconds == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpFreefallSeconds.toLong())
          }
          val _tmpCanopySeconds: Int? = entity.canopySeconds
          if (_tmpCanopySeconds == null) {
            statement.bindNull(12)
          } else {
            statement.bindLong(12, _tmpCanopySeconds.toLong())
          }
          val _tmpMaxDescentRateMps: Double? = entity.maxDescentRateMps
          if (_tmpMaxDescentRateMps == null) {
            statement.bindNull(13)
          } else {
            statement.bindDouble(13, _tmpMaxDescentRateMps)
          }
          val _tmpLandingLat: Double? = entity.landingLat
          if (_tmpLandingLat == null) {
            statement.bindNull(14)
          } else {
            statement.bindDouble(14, _tmpLandingLat)
          }
          val _tmpLandingLon: Double? = entity.landingLon
          if (_tmpLandingLon == null) {
            statement.bindNull(15)
          } else {
            statement.bindDouble(15, _tmpLandingLon)
          }
          val _tmpDistanceToTargetM: Double? = entity.distanceToTargetM
          if (_tmpDistanceToTargetM == null) {
            statement.bindNull(16)
          } else {
            statement.bindDouble(16, _tmpDistanceToTargetM)
          }
          val _tmp: Int = if (entity.cutaway) 1 else 0
          statement.bindLong(17, _tmp.toLong())
          statement.bindText(18, entity.notes)
          statement.bindText(19, entity.photoUris)
          val _tmpWindsAloftJson: String? = entity.windsAloftJson
          if (_tmpWindsAloftJson == null) {
            statement.bindNull(20)
          } else {
            statement.bindText(20, _tmpWindsAloftJson)
          }
          val _tmp_1: Int = if (entity.isDraft) 1 else 0
          statement.bindLong(21, _tmp_1.toLong())
          statement.bindText(22, entity.source)
          val _tmpSignatureName: String? = entity.signatureName
          if (_tmpSignatureName == null) {
            statement.bindNull(23)
          } else {
            statement.bindText(23, _tmpSignatureName)
          }
          val _tmpSignatureLicence: String? = entity.signatureLicence
          if (_tmpSignatureLicence == null) {
            statement.bindNull(24)
          } else {
            statement.bindText(24, _tmpSignatureLicence)
          }
          val _tmpSignaturePath: String? = entity.signaturePath
          if (_tmpSignaturePath == null) {
            statement.bindNull(25)
          } else {
            statement.bindText(25, _tmpSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double? = entity.canopyAirspeedMps
          if (_tmpCanopyAirspeedMps == null) {
            statement.bindNull(26)
          } else {
            statement.bindDouble(26, _tmpCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double? = entity.canopyDescentMps
          if (_tmpCanopyDescentMps == null) {
            statement.bindNull(27)
          } else {
            statement.bindDouble(27, _tmpCanopyDescentMps)
          }
          val _tmpShareId: String? = entity.shareId
          if (_tmpShareId == null) {
            statement.bindNull(28)
          } else {
            statement.bindText(28, _tmpShareId)
          }
          val _tmpShareVisibility: String? = entity.shareVisibility
          if (_tmpShareVisibility == null) {
            statement.bindNull(29)
          } else {
            statement.bindText(29, _tmpShareVisibility)
          }
          val _tmpShareUrl: String? = entity.shareUrl
          if (_tmpShareUrl == null) {
            statement.bindNull(30)
          } else {
            statement.bindText(30, _tmpShareUrl)
          }
          val _tmpSharedAt: Long? = entity.sharedAt
          if (_tmpSharedAt == null) {
            statement.bindNull(31)
          } else {
            statement.bindLong(31, _tmpSharedAt)
          }
          val _tmpShareSyncedAt: Long? = entity.shareSyncedAt
          if (_tmpShareSyncedAt == null) {
            statement.bindNull(32)
          } else {
            statement.bindLong(32, _tmpShareSyncedAt)
          }
        }
      }

  private val __insertAdapterOfJumpEntity_1: EntityInsertAdapter<JumpEntity> =
      object : EntityInsertAdapter<JumpEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `jumps` (`id`,`jumpNumber`,`startedAt`,`dzId`,`dzName`,`aircraft`,`jumpType`,`rigId`,`exitAltitudeFt`,`deployAltitudeFt`,`freefallSeconds`,`canopySeconds`,`maxDescentRateMps`,`landingLat`,`landingLon`,`distanceToTargetM`,`cutaway`,`notes`,`photoUris`,`windsAloftJson`,`isDraft`,`source`,`signatureName`,`signatureLicence`,`signaturePath`,`canopyAirspeedMps`,`canopyDescentMps`,`shareId`,`shareVisibility`,`shareUrl`,`sharedAt`,`shareSyncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: JumpEntity) {
          statement.bindLong(1, entity.id)
          statement.bindLong(2, entity.jumpNumber.toLong())
          statement.bindLong(3, entity.startedAt)
          val _tmpDzId: Long? = entity.dzId
          if (_tmpDzId == null) {
            statement.bindNull(4)
          } else {
            statement.bindLong(4, _tmpDzId)
          }
          statement.bindText(5, entity.dzName)
          statement.bindText(6, entity.aircraft)
          statement.bindText(7, entity.jumpType)
          val _tmpRigId: Long? = entity.rigId
          if (_tmpRigId == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpRigId)
          }
          val _tmpExitAltitudeFt: Int? = entity.exitAltitudeFt
          if (_tmpExitAltitudeFt == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpExitAltitudeFt.toLong())
          }
          val _tmpDeployAltitudeFt: Int? = entity.deployAltitudeFt
          if (_tmpDeployAltitudeFt == null) {
            statement.bindNull(10)
          } else {
            statement.bindLong(10, _tmpDeployAltitudeFt.toLong())
          }
          val _tmpFreefallSeconds: Int? = entity.freefallSeconds
          if (_tmpFreefallSeconds == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpFreefallSeconds.toLong())
          }
          val _tmpCanopySeconds: Int? = entity.canopySeconds
          if (_tmpCanopySeconds == null) {
            statement.bindNull(12)
          } else {
            statement.bindLong(12, _tmpCanopySeconds.toLong())
          }
          val _tmpMaxDescentRateMps: Double? = entity.maxDescentRateMps
          if (_tmpMaxDescentRateMps == null) {
            statement.bindNull(13)
          } else {
            statement.bindDouble(13, _tmpMaxDescentRateMps)
          }
          val _tmpLandingLat: Double? = entity.landingLat
          if (_tmpLandingLat == null) {
            statement.bindNull(14)
          } else {
            statement.bindDouble(14, _tmpLandingLat)
          }
          val _tmpLandingLon: Double? = entity.landingLon
          if (_tmpLandingLon == null) {
            statement.bindNull(15)
          } else {
            statement.bindDouble(15, _tmpLandingLon)
          }
          val _tmpDistanceToTargetM: Double? = entity.distanceToTargetM
          if (_tmpDistanceToTargetM == null) {
            statement.bindNull(16)
          } else {
            statement.bindDouble(16, _tmpDistanceToTargetM)
          }
          val _tmp: Int = if (entity.cutaway) 1 else 0
          statement.bindLong(17, _tmp.toLong())
          statement.bindText(18, entity.notes)
          statement.bindText(19, entity.photoUris)
          val _tmpWindsAloftJson: String? = entity.windsAloftJson
          if (_tmpWindsAloftJson == null) {
            statement.bindNull(20)
          } else {
            statement.bindText(20, _tmpWindsAloftJson)
          }
          val _tmp_1: Int = if (entity.isDraft) 1 else 0
          statement.bindLong(21, _tmp_1.toLong())
          statement.bindText(22, entity.source)
          val _tmpSignatureName: String? = entity.signatureName
          if (_tmpSignatureName == null) {
            statement.bindNull(23)
          } else {
            statement.bindText(23, _tmpSignatureName)
          }
          val _tmpSignatureLicence: String? = entity.signatureLicence
          if (_tmpSignatureLicence == null) {
            statement.bindNull(24)
          } else {
            statement.bindText(24, _tmpSignatureLicence)
          }
          val _tmpSignaturePath: String? = entity.signaturePath
          if (_tmpSignaturePath == null) {
            statement.bindNull(25)
          } else {
            statement.bindText(25, _tmpSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double? = entity.canopyAirspeedMps
          if (_tmpCanopyAirspeedMps == null) {
            statement.bindNull(26)
          } else {
            statement.bindDouble(26, _tmpCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double? = entity.canopyDescentMps
          if (_tmpCanopyDescentMps == null) {
            statement.bindNull(27)
          } else {
            statement.bindDouble(27, _tmpCanopyDescentMps)
          }
          val _tmpShareId: String? = entity.shareId
          if (_tmpShareId == null) {
            statement.bindNull(28)
          } else {
            statement.bindText(28, _tmpShareId)
          }
          val _tmpShareVisibility: String? = entity.shareVisibility
          if (_tmpShareVisibility == null) {
            statement.bindNull(29)
          } else {
            statement.bindText(29, _tmpShareVisibility)
          }
          val _tmpShareUrl: String? = entity.shareUrl
          if (_tmpShareUrl == null) {
            statement.bindNull(30)
          } else {
            statement.bindText(30, _tmpShareUrl)
          }
          val _tmpSharedAt: Long? = entity.sharedAt
          if (_tmpSharedAt == null) {
            statement.bindNull(31)
          } else {
            statement.bindLong(31, _tmpSharedAt)
          }
          val _tmpShareSyncedAt: Long? = entity.shareSyncedAt
          if (_tmpShareSyncedAt == null) {
            statement.bindNull(32)
          } else {
            statement.bindLong(32, _tmpShareSyncedAt)
          }
        }
      }

  private val __deleteAdapterOfJumpEntity: EntityDeleteOrUpdateAdapter<JumpEntity> =
      object : EntityDeleteOrUpdateAdapter<JumpEntity>() {
        protected override fun createQuery(): String = "DELETE FROM `jumps` WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: JumpEntity) {
          statement.bindLong(1, entity.id)
        }
      }

  private val __updateAdapterOfJumpEntity: EntityDeleteOrUpdateAdapter<JumpEntity> =
      object : EntityDeleteOrUpdateAdapter<JumpEntity>() {
        protected override fun createQuery(): String = "UPDATE OR ABORT `jumps` SET `id` = ?,`jumpNumber` = ?,`startedAt` = ?,`dzId` = ?,`dzName` = ?,`aircraft` = ?,`jumpType` = ?,`rigId` = ?,`exitAltitudeFt` = ?,`deployAltitudeFt` = ?,`freefallSeconds` = ?,`canopySeconds` = ?,`maxDescentRateMps` = ?,`landingLat` = ?,`landingLon` = ?,`distanceToTargetM` = ?,`cutaway` = ?,`notes` = ?,`photoUris` = ?,`windsAloftJson` = ?,`isDraft` = ?,`source` = ?,`signatureName` = ?,`signatureLicence` = ?,`signaturePath` = ?,`canopyAirspeedMps` = ?,`canopyDescentMps` = ?,`shareId` = ?,`shareVisibility` = ?,`shareUrl` = ?,`sharedAt` = ?,`shareSyncedAt` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: JumpEntity) {
          statement.bindLong(1, entity.id)
          statement.bindLong(2, entity.jumpNumber.toLong())
          statement.bindLong(3, entity.startedAt)
          val _tmpDzId: Long? = entity.dzId
          if (_tmpDzId == null) {
            statement.bindNull(4)
          } else {
            statement.bindLong(4, _tmpDzId)
          }
          statement.bindText(5, entity.dzName)
          statement.bindText(6, entity.aircraft)
          statement.bindText(7, entity.jumpType)
          val _tmpRigId: Long? = entity.rigId
          if (_tmpRigId == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpRigId)
          }
          val _tmpExitAltitudeFt: Int? = entity.exitAltitudeFt
          if (_tmpExitAltitudeFt == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpExitAltitudeFt.toLong())
          }
          val _tmpDeployAltitudeFt: Int? = entity.deployAltitudeFt
          if (_tmpDeployAltitudeFt == null) {
            statement.bindNull(10)
          } else {
            statement.bindLong(10, _tmpDeployAltitudeFt.toLong())
          }
          val _tmpFreefallSeconds: Int? = entity.freefallSeconds
          if (_tmpFreefallSeconds == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpFreefallSeconds.toLong())
          }
          val _tmpCanopySeconds: Int? = entity.canopySeconds
          if (_tmpCanopySeconds == null) {
            statement.bindNull(12)
          } else {
            statement.bindLong(12, _tmpCanopySeconds.toLong())
          }
          val _tmpMaxDescentRateMps: Double? = entity.maxDescentRateMps
          if (_tmpMaxDescentRateMps == null) {
            statement.bindNull(13)
          } else {
            statement.bindDouble(13, _tmpMaxDescentRateMps)
          }
          val _tmpLandingLat: Double? = entity.landingLat
          if (_tmpLandingLat == null) {
            statement.bindNull(14)
          } else {
            statement.bindDouble(14, _tmpLandingLat)
          }
          val _tmpLandingLon: Double? = entity.landingLon
          if (_tmpLandingLon == null) {
            statement.bindNull(15)
          } else {
            statement.bindDouble(15, _tmpLandingLon)
          }
          val _tmpDistanceToTargetM: Double? = entity.distanceToTargetM
          if (_tmpDistanceToTargetM == null) {
            statement.bindNull(16)
          } else {
            statement.bindDouble(16, _tmpDistanceToTargetM)
          }
          val _tmp: Int = if (entity.cutaway) 1 else 0
          statement.bindLong(17, _tmp.toLong())
          statement.bindText(18, entity.notes)
          statement.bindText(19, entity.photoUris)
          val _tmpWindsAloftJson: String? = entity.windsAloftJson
          if (_tmpWindsAloftJson == null) {
            statement.bindNull(20)
          } else {
            statement.bindText(20, _tmpWindsAloftJson)
          }
          val _tmp_1: Int = if (entity.isDraft) 1 else 0
          statement.bindLong(21, _tmp_1.toLong())
          statement.bindText(22, entity.source)
          val _tmpSignatureName: String? = entity.signatureName
          if (_tmpSignatureName == null) {
            statement.bindNull(23)
          } else {
            statement.bindText(23, _tmpSignatureName)
          }
          val _tmpSignatureLicence: String? = entity.signatureLicence
          if (_tmpSignatureLicence == null) {
            statement.bindNull(24)
          } else {
            statement.bindText(24, _tmpSignatureLicence)
          }
          val _tmpSignaturePath: String? = entity.signaturePath
          if (_tmpSignaturePath == null) {
            statement.bindNull(25)
          } else {
            statement.bindText(25, _tmpSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double? = entity.canopyAirspeedMps
          if (_tmpCanopyAirspeedMps == null) {
            statement.bindNull(26)
          } else {
            statement.bindDouble(26, _tmpCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double? = entity.canopyDescentMps
          if (_tmpCanopyDescentMps == null) {
            statement.bindNull(27)
          } else {
            statement.bindDouble(27, _tmpCanopyDescentMps)
          }
          val _tmpShareId: String? = entity.shareId
          if (_tmpShareId == null) {
            statement.bindNull(28)
          } else {
            statement.bindText(28, _tmpShareId)
          }
          val _tmpShareVisibility: String? = entity.shareVisibility
          if (_tmpShareVisibility == null) {
            statement.bindNull(29)
          } else {
            statement.bindText(29, _tmpShareVisibility)
          }
          val _tmpShareUrl: String? = entity.shareUrl
          if (_tmpShareUrl == null) {
            statement.bindNull(30)
          } else {
            statement.bindText(30, _tmpShareUrl)
          }
          val _tmpSharedAt: Long? = entity.sharedAt
          if (_tmpSharedAt == null) {
            statement.bindNull(31)
          } else {
            statement.bindLong(31, _tmpSharedAt)
          }
          val _tmpShareSyncedAt: Long? = entity.shareSyncedAt
          if (_tmpShareSyncedAt == null) {
            statement.bindNull(32)
          } else {
            statement.bindLong(32, _tmpShareSyncedAt)
          }
          statement.bindLong(33, entity.id)
        }
      }

  init {
    this.__db = __db
  }

  public override suspend fun insert(jump: JumpEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfJumpEntity.insertAndReturnId(_connection, jump)
    _result
  }

  public override suspend fun insertAll(jumps: List<JumpEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfJumpEntity_1.insert(_connection, jumps)
  }

  public override suspend fun delete(jump: JumpEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __deleteAdapterOfJumpEntity.handle(_connection, jump)
  }

  public override suspend fun update(jump: JumpEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfJumpEntity.handle(_connection, jump)
  }

  public override fun observeLogged(): Flow<List<JumpEntity>> {
    val _sql: String = "SELECT * FROM jumps WHERE isDraft = 0 ORDER BY jumpNumber DESC, startedAt DESC"
    return createFlow(__db, false, arrayOf("jumps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: MutableList<JumpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JumpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _item =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allLogged(): List<JumpEntity> {
    val _sql: String = "SELECT * FROM jumps WHERE isDraft = 0 ORDER BY jumpNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: MutableList<JumpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JumpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _item =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: Long): Flow<JumpEntity?> {
    val _sql: String = "SELECT * FROM jumps WHERE id = ?"
    return createFlow(__db, false, arrayOf("jumps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeed: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: JumpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeed)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeed)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _result =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): JumpEntity? {
    val _sql: String = "SELECT * FROM jumps WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: JumpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _result =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLatestDraft(): Flow<JumpEntity?> {
    val _sql: String = "SELECT * FROM jumps WHERE isDraft = 1 ORDER BY startedAt DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("jumps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: JumpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _result =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun maxJumpNumber(): Int {
    val _sql: String = "SELECT COALESCE(MAX(jumpNumber), 0) FROM jumps WHERE isDraft = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCountForRig(rigId: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM jumps WHERE isDraft = 0 AND rigId = ?"
    return createFlow(__db, false, arrayOf("jumps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rigId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countForRig(rigId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM jumps WHERE isDraft = 0 AND rigId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rigId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byShareId(shareId: String): JumpEntity? {
    val _sql: String = "SELECT * FROM jumps WHERE shareId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shareId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: JumpEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _result =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingShares(): List<JumpEntity> {
    val _sql: String = "SELECT * FROM jumps WHERE shareId IS NOT NULL AND shareSyncedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJumpNumber: Int = getColumnIndexOrThrow(_stmt, "jumpNumber")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDzId: Int = getColumnIndexOrThrow(_stmt, "dzId")
        val _columnIndexOfDzName: Int = getColumnIndexOrThrow(_stmt, "dzName")
        val _columnIndexOfAircraft: Int = getColumnIndexOrThrow(_stmt, "aircraft")
        val _columnIndexOfJumpType: Int = getColumnIndexOrThrow(_stmt, "jumpType")
        val _columnIndexOfRigId: Int = getColumnIndexOrThrow(_stmt, "rigId")
        val _columnIndexOfExitAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "exitAltitudeFt")
        val _columnIndexOfDeployAltitudeFt: Int = getColumnIndexOrThrow(_stmt, "deployAltitudeFt")
        val _columnIndexOfFreefallSeconds: Int = getColumnIndexOrThrow(_stmt, "freefallSeconds")
        val _columnIndexOfCanopySeconds: Int = getColumnIndexOrThrow(_stmt, "canopySeconds")
        val _columnIndexOfMaxDescentRateMps: Int = getColumnIndexOrThrow(_stmt, "maxDescentRateMps")
        val _columnIndexOfLandingLat: Int = getColumnIndexOrThrow(_stmt, "landingLat")
        val _columnIndexOfLandingLon: Int = getColumnIndexOrThrow(_stmt, "landingLon")
        val _columnIndexOfDistanceToTargetM: Int = getColumnIndexOrThrow(_stmt, "distanceToTargetM")
        val _columnIndexOfCutaway: Int = getColumnIndexOrThrow(_stmt, "cutaway")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfPhotoUris: Int = getColumnIndexOrThrow(_stmt, "photoUris")
        val _columnIndexOfWindsAloftJson: Int = getColumnIndexOrThrow(_stmt, "windsAloftJson")
        val _columnIndexOfIsDraft: Int = getColumnIndexOrThrow(_stmt, "isDraft")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSignatureName: Int = getColumnIndexOrThrow(_stmt, "signatureName")
        val _columnIndexOfSignatureLicence: Int = getColumnIndexOrThrow(_stmt, "signatureLicence")
        val _columnIndexOfSignaturePath: Int = getColumnIndexOrThrow(_stmt, "signaturePath")
        val _columnIndexOfCanopyAirspeedMps: Int = getColumnIndexOrThrow(_stmt, "canopyAirspeedMps")
        val _columnIndexOfCanopyDescentMps: Int = getColumnIndexOrThrow(_stmt, "canopyDescentMps")
        val _columnIndexOfShareId: Int = getColumnIndexOrThrow(_stmt, "shareId")
        val _columnIndexOfShareVisibility: Int = getColumnIndexOrThrow(_stmt, "shareVisibility")
        val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
        val _columnIndexOfSharedAt: Int = getColumnIndexOrThrow(_stmt, "sharedAt")
        val _columnIndexOfShareSyncedAt: Int = getColumnIndexOrThrow(_stmt, "shareSyncedAt")
        val _result: MutableList<JumpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JumpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJumpNumber: Int
          _tmpJumpNumber = _stmt.getLong(_columnIndexOfJumpNumber).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDzId: Long?
          if (_stmt.isNull(_columnIndexOfDzId)) {
            _tmpDzId = null
          } else {
            _tmpDzId = _stmt.getLong(_columnIndexOfDzId)
          }
          val _tmpDzName: String
          _tmpDzName = _stmt.getText(_columnIndexOfDzName)
          val _tmpAircraft: String
          _tmpAircraft = _stmt.getText(_columnIndexOfAircraft)
          val _tmpJumpType: String
          _tmpJumpType = _stmt.getText(_columnIndexOfJumpType)
          val _tmpRigId: Long?
          if (_stmt.isNull(_columnIndexOfRigId)) {
            _tmpRigId = null
          } else {
            _tmpRigId = _stmt.getLong(_columnIndexOfRigId)
          }
          val _tmpExitAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfExitAltitudeFt)) {
            _tmpExitAltitudeFt = null
          } else {
            _tmpExitAltitudeFt = _stmt.getLong(_columnIndexOfExitAltitudeFt).toInt()
          }
          val _tmpDeployAltitudeFt: Int?
          if (_stmt.isNull(_columnIndexOfDeployAltitudeFt)) {
            _tmpDeployAltitudeFt = null
          } else {
            _tmpDeployAltitudeFt = _stmt.getLong(_columnIndexOfDeployAltitudeFt).toInt()
          }
          val _tmpFreefallSeconds: Int?
          if (_stmt.isNull(_columnIndexOfFreefallSeconds)) {
            _tmpFreefallSeconds = null
          } else {
            _tmpFreefallSeconds = _stmt.getLong(_columnIndexOfFreefallSeconds).toInt()
          }
          val _tmpCanopySeconds: Int?
          if (_stmt.isNull(_columnIndexOfCanopySeconds)) {
            _tmpCanopySeconds = null
          } else {
            _tmpCanopySeconds = _stmt.getLong(_columnIndexOfCanopySeconds).toInt()
          }
          val _tmpMaxDescentRateMps: Double?
          if (_stmt.isNull(_columnIndexOfMaxDescentRateMps)) {
            _tmpMaxDescentRateMps = null
          } else {
            _tmpMaxDescentRateMps = _stmt.getDouble(_columnIndexOfMaxDescentRateMps)
          }
          val _tmpLandingLat: Double?
          if (_stmt.isNull(_columnIndexOfLandingLat)) {
            _tmpLandingLat = null
          } else {
            _tmpLandingLat = _stmt.getDouble(_columnIndexOfLandingLat)
          }
          val _tmpLandingLon: Double?
          if (_stmt.isNull(_columnIndexOfLandingLon)) {
            _tmpLandingLon = null
          } else {
            _tmpLandingLon = _stmt.getDouble(_columnIndexOfLandingLon)
          }
          val _tmpDistanceToTargetM: Double?
          if (_stmt.isNull(_columnIndexOfDistanceToTargetM)) {
            _tmpDistanceToTargetM = null
          } else {
            _tmpDistanceToTargetM = _stmt.getDouble(_columnIndexOfDistanceToTargetM)
          }
          val _tmpCutaway: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCutaway).toInt()
          _tmpCutaway = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpPhotoUris: String
          _tmpPhotoUris = _stmt.getText(_columnIndexOfPhotoUris)
          val _tmpWindsAloftJson: String?
          if (_stmt.isNull(_columnIndexOfWindsAloftJson)) {
            _tmpWindsAloftJson = null
          } else {
            _tmpWindsAloftJson = _stmt.getText(_columnIndexOfWindsAloftJson)
          }
          val _tmpIsDraft: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDraft).toInt()
          _tmpIsDraft = _tmp_1 != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSignatureName: String?
          if (_stmt.isNull(_columnIndexOfSignatureName)) {
            _tmpSignatureName = null
          } else {
            _tmpSignatureName = _stmt.getText(_columnIndexOfSignatureName)
          }
          val _tmpSignatureLicence: String?
          if (_stmt.isNull(_columnIndexOfSignatureLicence)) {
            _tmpSignatureLicence = null
          } else {
            _tmpSignatureLicence = _stmt.getText(_columnIndexOfSignatureLicence)
          }
          val _tmpSignaturePath: String?
          if (_stmt.isNull(_columnIndexOfSignaturePath)) {
            _tmpSignaturePath = null
          } else {
            _tmpSignaturePath = _stmt.getText(_columnIndexOfSignaturePath)
          }
          val _tmpCanopyAirspeedMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyAirspeedMps)) {
            _tmpCanopyAirspeedMps = null
          } else {
            _tmpCanopyAirspeedMps = _stmt.getDouble(_columnIndexOfCanopyAirspeedMps)
          }
          val _tmpCanopyDescentMps: Double?
          if (_stmt.isNull(_columnIndexOfCanopyDescentMps)) {
            _tmpCanopyDescentMps = null
          } else {
            _tmpCanopyDescentMps = _stmt.getDouble(_columnIndexOfCanopyDescentMps)
          }
          val _tmpShareId: String?
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShareId = null
          } else {
            _tmpShareId = _stmt.getText(_columnIndexOfShareId)
          }
          val _tmpShareVisibility: String?
          if (_stmt.isNull(_columnIndexOfShareVisibility)) {
            _tmpShareVisibility = null
          } else {
            _tmpShareVisibility = _stmt.getText(_columnIndexOfShareVisibility)
          }
          val _tmpShareUrl: String?
          if (_stmt.isNull(_columnIndexOfShareUrl)) {
            _tmpShareUrl = null
          } else {
            _tmpShareUrl = _stmt.getText(_columnIndexOfShareUrl)
          }
          val _tmpSharedAt: Long?
          if (_stmt.isNull(_columnIndexOfSharedAt)) {
            _tmpSharedAt = null
          } else {
            _tmpSharedAt = _stmt.getLong(_columnIndexOfSharedAt)
          }
          val _tmpShareSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfShareSyncedAt)) {
            _tmpShareSyncedAt = null
          } else {
            _tmpShareSyncedAt = _stmt.getLong(_columnIndexOfShareSyncedAt)
          }
          _item =
              JumpEntity(_tmpId,_tmpJumpNumber,_tmpStartedAt,_tmpDzId,_tmpDzName,_tmpAircraft,_tmpJumpType,_tmpRigId,_tmpExitAltitudeFt,_tmpDeployAltitudeFt,_tmpFreefallSeconds,_tmpCanopySeconds,_tmpMaxDescentRateMps,_tmpLandingLat,_tmpLandingLon,_tmpDistanceToTargetM,_tmpCutaway,_tmpNotes,_tmpPhotoUris,_tmpWindsAloftJson,_tmpIsDraft,_tmpSource,_tmpSignatureName,_tmpSignatureLicence,_tmpSignaturePath,_tmpCanopyAirspeedMps,_tmpCanopyDescentMps,_tmpShareId,_tmpShareVisibility,_tmpShareUrl,_tmpSharedAt,_tmpShareSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearShare(shareId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE jumps SET shareId = NULL, shareVisibility = NULL, shareUrl = NULL, sharedAt = NULL, shareSyncedAt = NULL WHERE shareId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, shareId)
      _stmt.step()
    }
  }

  public override suspend fun clearAllShares(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE jumps SET shareId = NULL, shareVisibility = NULL, shareUrl = NULL, sharedAt = NULL, shareSyncedAt = NULL WHERE shareId IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun setShareVisibility(shareId: String, visibility: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE jumps SET shareVisibility = ? WHERE shareId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, visibility)
      _argIndex = 2
      _stmt.bindText(_argIndex, shareId)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
