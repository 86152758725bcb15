/*
 * Defines the SQLite schema behind AppDatabase and hands out one DAO instance per DAO type for the
 * life of the database object. When Room opens the file, the RoomOpenDelegate built in
 * createOpenDelegate does three jobs: it creates every table on a fresh install, enables foreign
 * keys and change tracking on each open, and checks the schema after any migration. The check
 * compares each table as declared here with what SQLite reports. Table names appear in four lists:
 * creation, drop, invalidation tracking and clearing. All four must stay in step whenever a table
 * is added, renamed or removed. The DAO getters at the end build each DAO lazily on first use and
 * return that same instance on every later call.
 */
package com.peldafen.sora.core.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.peldafen.sora.core.places.PlacemarkDao
import com.peldafen.sora.core.places.PlacemarkDao_Impl

import kotlin.reflect.KClass

/**
 * Subclass of AppDatabase that implements Room's schema hooks and the abstract DAO getters; the
 * DAO fields below are private and reached only through those getters.
 */
@Suppress("ktlint", "detekt", "warnings", "FINAL_UPPER_BOUND")
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is wrapped in Kotlin's default lazy, which synchronizes the first access, so
   * concurrent first callers still receive one shared instance and a DAO that is never requested
   * is never constructed. Each DAO receives this database object as its constructor argument.
   */
  private val _dropZoneDao: Lazy<DropZoneDao> = lazy {
    DropZoneDao_Impl(this)
  }

  private val _landingAreaDao: Lazy<LandingAreaDao> = lazy {
    LandingAreaDao_Impl(this)
  }

  private val _jumpDao: Lazy<JumpDao> = lazy {
    JumpDao_Impl(this)
  }

  private val _trackPointDao: Lazy<TrackPointDao> = lazy {
    TrackPointDao_Impl(this)
  }

  private val _gearDao: Lazy<GearDao> = lazy {
    GearDao_Impl(this)
  }

  private val _weatherCacheDao: Lazy<WeatherCacheDao> = lazy {
    WeatherCacheDao_Impl(this)
  }

  private val _hazardDao: Lazy<HazardDao> = lazy {
    HazardDao_Impl(this)
  }

  /**
   * PlacemarkDao and its implementation come from the places package, unlike the other seven DAOs,
   * which live in this package; both are imported at the top of the file.
   */
  private val _placemarkDao: Lazy<PlacemarkDao> = lazy {
    PlacemarkDao_Impl(this)
  }

  /**
   * Builds the delegate Room consults while opening the database. Room calls createAllTables for a
   * new file, the pre- and post-migrate hooks around migrations, onValidateSchema after migrating,
   * and onOpen once the connection is ready.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 6 is compared with the version stored in the file to decide whether
    // migrations run. The first hash must equal the value written into room_master_table by
    // createAllTables, because Room compares the stored hash against the expected one on open.
    // Changing any table below without bumping the version and the hash makes an existing install
    // fail that comparison.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "34a86df27d42a521485987ed628942d2", "217c0cd2e34e27bbfd058081d6378541") {
      // Runs only when the database file is new. IF NOT EXISTS lets a statement run against a
      // table that is already present without failing. Any column, constraint or index change here
      // must be mirrored exactly in onValidateSchema, or a freshly created database would fail its
      // own validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Root table for drop zones. Several other tables point at its id, but only landing_areas
        // and osm_hazards declare foreign keys to it. AUTOINCREMENT means deleted ids are not
        // reused for new rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drop_zones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevationM` REAL NOT NULL, `targetLat` REAL, `targetLon` REAL, `landingRule` TEXT NOT NULL, `landingHeadings` TEXT NOT NULL, `phone` TEXT NOT NULL, `defaultAircraft` TEXT NOT NULL, `metarIcao` TEXT, `createdAt` INTEGER NOT NULL, `patternSide` TEXT)")
        // ON DELETE CASCADE removes a drop zone's landing areas when the drop zone row is deleted.
        // This takes effect only because onOpen turns foreign keys on for the connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `landing_areas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dzId` INTEGER NOT NULL, `name` TEXT NOT NULL, `kind` TEXT NOT NULL, `pointsJson` TEXT NOT NULL, FOREIGN KEY(`dzId`) REFERENCES `drop_zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The dzId index serves lookups of areas by drop zone and the cascade's search for child
        // rows. Its name, uniqueness flag and column must match the Index declared for validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_landing_areas_dzId` ON `landing_areas` (`dzId`)")
        // jumps stores dzId and rigId as plain nullable integers with no foreign key. Deleting a
        // drop zone or rig therefore leaves existing jumps and their copied dzName untouched. The
        // shareId through shareSyncedAt columns are all nullable, so an unshared jump stores nulls
        // there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `jumps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jumpNumber` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `dzId` INTEGER, `dzName` TEXT NOT NULL, `aircraft` TEXT NOT NULL, `jumpType` TEXT NOT NULL, `rigId` INTEGER, `exitAltitudeFt` INTEGER, `deployAltitudeFt` INTEGER, `freefallSeconds` INTEGER, `canopySeconds` INTEGER, `maxDescentRateMps` REAL, `landingLat` REAL, `landingLon` REAL, `distanceToTargetM` REAL, `cutaway` INTEGER NOT NULL, `notes` TEXT NOT NULL, `photoUris` TEXT NOT NULL, `windsAloftJson` TEXT, `isDraft` INTEGER NOT NULL, `source` TEXT NOT NULL, `signatureName` TEXT, `signatureLicence` TEXT, `signaturePath` TEXT, `canopyAirspeedMps` REAL, `canopyDescentMps` REAL, `shareId` TEXT, `shareVisibility` TEXT, `shareUrl` TEXT, `sharedAt` INTEGER, `shareSyncedAt` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_jumps_startedAt` ON `jumps` (`startedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_jumps_rigId` ON `jumps` (`rigId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_jumps_dzId` ON `jumps` (`dzId`)")
        // The unique index on the nullable shareId lets any number of jumps hold NULL, because
        // SQLite treats NULLs as distinct in unique indexes. Two jumps with the same non-null
        // shareId make the second insert or update fail with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_jumps_shareId` ON `jumps` (`shareId`)")
        // Track points belong to one jump through a required jumpId. Deleting a jump cascades to
        // all of its points, and inserting a point whose jumpId has no matching jump fails while
        // foreign keys are on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jumpId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `gpsAltitudeMslM` REAL, `aglM` REAL NOT NULL, `verticalSpeedMps` REAL NOT NULL, `groundSpeedMps` REAL NOT NULL, `phase` TEXT NOT NULL, FOREIGN KEY(`jumpId`) REFERENCES `jumps`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_jumpId` ON `track_points` (`jumpId`)")
        // rigs has no foreign keys of its own; archived and isActive are stored as NOT NULL
        // integers, so the entity must always supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rigs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `container` TEXT NOT NULL, `mainCanopy` TEXT NOT NULL, `mainSizeSqft` INTEGER NOT NULL, `reserveCanopy` TEXT NOT NULL, `reserveSizeSqft` INTEGER NOT NULL, `aadType` TEXT NOT NULL, `notes` TEXT NOT NULL, `archived` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Components cascade with their rig: deleting a rig row deletes every rig_components row
        // whose rigId matches it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rig_components` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rigId` INTEGER NOT NULL, `name` TEXT NOT NULL, `serial` TEXT NOT NULL, `manufactured` TEXT NOT NULL, FOREIGN KEY(`rigId`) REFERENCES `rigs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rig_components_rigId` ON `rig_components` (`rigId`)")
        // Service rules also cascade from rigs. lastServiceDate is the only nullable column, so a
        // rule can exist before any dated service has been recorded.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rigId` INTEGER NOT NULL, `label` TEXT NOT NULL, `kind` TEXT NOT NULL, `interval` INTEGER NOT NULL, `lastServiceJumpCount` INTEGER NOT NULL, `lastServiceDate` INTEGER, FOREIGN KEY(`rigId`) REFERENCES `rigs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_rules_rigId` ON `service_rules` (`rigId`)")
        // weather_cache uses dzId itself as a non-autoincrement primary key, so it holds at most
        // one row per drop zone id. Writing a second row for the same dzId needs a replace or
        // update to avoid a key conflict. It has no foreign key, so deleting a drop zone leaves
        // its cache row in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weather_cache` (`dzId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `model` TEXT NOT NULL, `openMeteoJson` TEXT NOT NULL, `metarJson` TEXT, `metarIcao` TEXT, `metarDistanceKm` REAL, PRIMARY KEY(`dzId`))")
        // Hazards carry a foreign key to drop_zones with cascade, so they are removed along with
        // their drop zone, unlike weather_cache and terrain_grids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `osm_hazards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dzId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `closed` INTEGER NOT NULL, `pointsJson` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, FOREIGN KEY(`dzId`) REFERENCES `drop_zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_osm_hazards_dzId` ON `osm_hazards` (`dzId`)")
        // Like weather_cache, terrain_grids keys on dzId with no foreign key, giving at most one
        // row per drop zone id, and that row survives deletion of the drop zone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `terrain_grids` (`dzId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`dzId`))")
        // Parent table for placemarks; nothing here references drop zones or jumps.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `placemark_folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `visible` INTEGER NOT NULL, `color` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // visible has a DEFAULT of 1, so an INSERT that omits the column stores 1. For example, a
        // row inserted with only the NOT NULL columns other than visible reads back visible = 1.
        // Validation expects exactly the default string "1" for this column. Deleting a folder
        // cascades to its placemarks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `placemarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderId` INTEGER NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `color` TEXT NOT NULL, `pointsJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `alertRadiusM` REAL, `visible` INTEGER NOT NULL DEFAULT 1, `activity` TEXT, `steps` INTEGER, `statsJson` TEXT, `photoPath` TEXT, `planJson` TEXT, FOREIGN KEY(`folderId`) REFERENCES `placemark_folders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_placemarks_folderId` ON `placemarks` (`folderId`)")
        // workspaces stands alone, with no foreign keys or indexes; all four columns are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspaces` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `configJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // The image overlay stores its eight corner coordinates, opacity and visible as NOT NULL,
        // so every overlay row must supply all of them; there is no default for visible here,
        // unlike placemarks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `image_overlays` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `filePath` TEXT NOT NULL, `tlLat` REAL NOT NULL, `tlLon` REAL NOT NULL, `trLat` REAL NOT NULL, `trLon` REAL NOT NULL, `brLat` REAL NOT NULL, `brLon` REAL NOT NULL, `blLat` REAL NOT NULL, `blLon` REAL NOT NULL, `opacity` REAL NOT NULL, `visible` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Room keeps the schema identity hash in this bookkeeping table, which is not listed in
        // dropAllTables, clearAllTables or the invalidation tracker.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id combined with INSERT OR REPLACE keeps a single row, overwriting the
        // stored hash rather than adding another. The string must stay identical to the first hash
        // passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '34a86df27d42a521485987ed628942d2')")
      }

      // Drops every entity table but leaves room_master_table. Room uses this when it rebuilds the
      // schema instead of migrating; a table missing from this list would survive a rebuild and
      // then be skipped by CREATE IF NOT EXISTS with its old shape.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `drop_zones`")
        connection.execSQL("DROP TABLE IF EXISTS `landing_areas`")
        connection.execSQL("DROP TABLE IF EXISTS `jumps`")
        connection.execSQL("DROP TABLE IF EXISTS `track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `rigs`")
        connection.execSQL("DROP TABLE IF EXISTS `rig_components`")
        connection.execSQL("DROP TABLE IF EXISTS `service_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `weather_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `osm_hazards`")
        connection.execSQL("DROP TABLE IF EXISTS `terrain_grids`")
        connection.execSQL("DROP TABLE IF EXISTS `placemark_folders`")
        connection.execSQL("DROP TABLE IF EXISTS `placemarks`")
        connection.execSQL("DROP TABLE IF EXISTS `workspaces`")
        connection.execSQL("DROP TABLE IF EXISTS `image_overlays`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration and after validation has passed.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection so that observable queries are told
        // when the tables listed in createInvalidationTracker change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's full-text-search sync triggers before migrations run, so migrations do
        // not trip over them. This database declares no shadow tables, so the call has nothing of
        // its own to rebuild.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the fourteen tables one at a time in a fixed order and returns at the first table
      // whose live shape differs from the declared one. Only that table is reported even if later
      // tables also differ. It returns success only after all fourteen match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, type affinity, NOT NULL flag, primary key position (1-based,
        // 0 when the column is not part of the key), default value, and a source marker. Every
        // column here passes 1 as that marker. A LinkedHashMap keeps insertion order, which makes
        // the expected-table text in a failure message follow the CREATE statement order.
        val _columnsDropZones: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // id is the sole primary key column, hence position 1. AUTOINCREMENT itself is not one of
        // the compared attributes.
        _columnsDropZones.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDropZones.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsDropZones.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsDropZones.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsDropZones.put("elevationM", TableInfo.Column("elevationM", "REAL", true, 0, null, 1))
        // targetLat passes false for NOT NULL, matching the nullable REAL column in the CREATE
        // statement. Flipping either side alone makes validation fail for this table.
        _columnsDropZones.put("targetLat", TableInfo.Column("targetLat", "REAL", false, 0, null, 1))
        _columnsDropZones.put("targetLon", TableInfo.Column("targetLon", "REAL", false, 0, null, 1))
        _columnsDropZones.put("landingRule", TableInfo.Column("landingRule", "TEXT", true, 0, null, 1))
        _columnsDropZones.put("landingHeadings", TableInfo.Column("landingHeadings", "TEXT", true, 0, null, 1))
        _columnsDropZones.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsDropZones.put("defaultAircraft", TableInfo.Column("defaultAircraft", "TEXT", true, 0, null, 1))
        _columnsDropZones.put("metarIcao", TableInfo.Column("metarIcao", "TEXT", false, 0, null, 1))
        _columnsDropZones.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsDropZones.put("patternSide", TableInfo.Column("patternSide", "TEXT", false, 0, null, 1))
        // The declared sets may be empty, as both are for drop_zones, but the table read from disk
        // must then also report no foreign keys and no indexes. An index added by hand to an
        // installed database would make this table fail validation.
        val _foreignKeysDropZones: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesDropZones: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoDropZones: TableInfo = TableInfo("drop_zones", _columnsDropZones, _foreignKeysDropZones,
            _indicesDropZones)
        // Reads the live table definition from SQLite's table, foreign key and index metadata on
        // this same connection.
        val _existingDropZones: TableInfo = read(connection, "drop_zones")
        // TableInfo equality compares the table name, columns, foreign keys and indexes together.
        // Any single difference, such as a changed affinity or NOT NULL flag, produces a failed
        // result for this table.
        if (!_infoDropZones.equals(_existingDropZones)) {
          // A false result makes Room abort the open with this message. trimMargin strips
          // everything up to the leading pipe on each line, so the text reads as the table name
          // and entity class, then "Expected:" with the declared TableInfo, then "Found:" with the
          // one read from disk.
          return RoomOpenDelegate.ValidationResult(false, """
              |drop_zones(com.peldafen.sora.core.data.DropZoneEntity).
              | Expected:
              |""".trimMargin() + _infoDropZones + """
              |
              | Found:
              |""".trimMargin() + _existingDropZones)
        }
        val _columnsLandingAreas: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsLandingAreas.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLandingAreas.put("dzId", TableInfo.Column("dzId", "INTEGER", true, 0, null, 1))
        _columnsLandingAreas.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsLandingAreas.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsLandingAreas.put("pointsJson", TableInfo.Column("pointsJson", "TEXT", true, 0, null, 1))
        val _foreignKeysLandingAreas: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        // ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. Swapping CASCADE and NO ACTION
        // here would no longer match the CREATE statement.
        _foreignKeysLandingAreas.add(TableInfo.ForeignKey("drop_zones", "CASCADE", "NO ACTION", listOf("dzId"),
            listOf("id")))
        val _indicesLandingAreas: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        // Index arguments are the index name, the unique flag, the columns and their sort orders.
        // A non-unique single-column index on dzId sorted ASC matches the plain CREATE INDEX
        // above.
        _indicesLandingAreas.add(TableInfo.Index("index_landing_areas_dzId", false, listOf("dzId"),
            listOf("ASC")))
        val _infoLandingAreas: TableInfo = TableInfo("landing_areas", _columnsLandingAreas, _foreignKeysLandingAreas,
            _indicesLandingAreas)
        val _existingLandingAreas: TableInfo = read(connection, "landing_areas")
        if (!_infoLandingAreas.equals(_existingLandingAreas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |landing_areas(com.peldafen.sora.core.data.LandingAreaEntity).
              | Expected:
              |""".trimMargin() + _infoLandingAreas + """
              |
              | Found:
              |""".trimMargin() + _existingLandingAreas)
        }
        val _columnsJumps: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsJumps.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsJumps.put("jumpNumber", TableInfo.Column("jumpNumber", "INTEGER", true, 0, null, 1))
        _columnsJumps.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, 1))
        // dzId is declared nullable with no foreign key entry for jumps, consistent with an empty
        // foreign key set for this table.
        _columnsJumps.put("dzId", TableInfo.Column("dzId", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("dzName", TableInfo.Column("dzName", "TEXT", true, 0, null, 1))
        _columnsJumps.put("aircraft", TableInfo.Column("aircraft", "TEXT", true, 0, null, 1))
        _columnsJumps.put("jumpType", TableInfo.Column("jumpType", "TEXT", true, 0, null, 1))
        _columnsJumps.put("rigId", TableInfo.Column("rigId", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("exitAltitudeFt", TableInfo.Column("exitAltitudeFt", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("deployAltitudeFt", TableInfo.Column("deployAltitudeFt", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("freefallSeconds", TableInfo.Column("freefallSeconds", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("canopySeconds", TableInfo.Column("canopySeconds", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("maxDescentRateMps", TableInfo.Column("maxDescentRateMps", "REAL", false, 0, null, 1))
        _columnsJumps.put("landingLat", TableInfo.Column("landingLat", "REAL", false, 0, null, 1))
        _columnsJumps.put("landingLon", TableInfo.Column("landingLon", "REAL", false, 0, null, 1))
        _columnsJumps.put("distanceToTargetM", TableInfo.Column("distanceToTargetM", "REAL", false, 0, null, 1))
        _columnsJumps.put("cutaway", TableInfo.Column("cutaway", "INTEGER", true, 0, null, 1))
        _columnsJumps.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsJumps.put("photoUris", TableInfo.Column("photoUris", "TEXT", true, 0, null, 1))
        _columnsJumps.put("windsAloftJson", TableInfo.Column("windsAloftJson", "TEXT", false, 0, null, 1))
        _columnsJumps.put("isDraft", TableInfo.Column("isDraft", "INTEGER", true, 0, null, 1))
        _columnsJumps.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsJumps.put("signatureName", TableInfo.Column("signatureName", "TEXT", false, 0, null, 1))
        _columnsJumps.put("signatureLicence", TableInfo.Column("signatureLicence", "TEXT", false, 0, null, 1))
        _columnsJumps.put("signaturePath", TableInfo.Column("signaturePath", "TEXT", false, 0, null, 1))
        _columnsJumps.put("canopyAirspeedMps", TableInfo.Column("canopyAirspeedMps", "REAL", false, 0, null, 1))
        _columnsJumps.put("canopyDescentMps", TableInfo.Column("canopyDescentMps", "REAL", false, 0, null, 1))
        _columnsJumps.put("shareId", TableInfo.Column("shareId", "TEXT", false, 0, null, 1))
        _columnsJumps.put("shareVisibility", TableInfo.Column("shareVisibility", "TEXT", false, 0, null, 1))
        _columnsJumps.put("shareUrl", TableInfo.Column("shareUrl", "TEXT", false, 0, null, 1))
        _columnsJumps.put("sharedAt", TableInfo.Column("sharedAt", "INTEGER", false, 0, null, 1))
        _columnsJumps.put("shareSyncedAt", TableInfo.Column("shareSyncedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysJumps: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesJumps: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesJumps.add(TableInfo.Index("index_jumps_startedAt", false, listOf("startedAt"), listOf("ASC")))
        _indicesJumps.add(TableInfo.Index("index_jumps_rigId", false, listOf("rigId"), listOf("ASC")))
        _indicesJumps.add(TableInfo.Index("index_jumps_dzId", false, listOf("dzId"), listOf("ASC")))
        // Only this index is marked unique (true), mirroring the CREATE UNIQUE INDEX on shareId;
        // the other three jump indexes are non-unique.
        _indicesJumps.add(TableInfo.Index("index_jumps_shareId", true, listOf("shareId"), listOf("ASC")))
        val _infoJumps: TableInfo = TableInfo("jumps", _columnsJumps, _foreignKeysJumps, _indicesJumps)
        val _existingJumps: TableInfo = read(connection, "jumps")
        if (!_infoJumps.equals(_existingJumps)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |jumps(com.peldafen.sora.core.data.JumpEntity).
              | Expected:
              |""".trimMargin() + _infoJumps + """
              |
              | Found:
              |""".trimMargin() + _existingJumps)
        }
        val _columnsTrackPoints: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsTrackPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTrackPoints.put("jumpId", TableInfo.Column("jumpId", "INTEGER", true, 0, null, 1))
        _columnsTrackPoints.put("timeMillis", TableInfo.Column("timeMillis", "INTEGER", true, 0, null, 1))
        _columnsTrackPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsTrackPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsTrackPoints.put("gpsAltitudeMslM", TableInfo.Column("gpsAltitudeMslM", "REAL", false, 0, null, 1))
        _columnsTrackPoints.put("aglM", TableInfo.Column("aglM", "REAL", true, 0, null, 1))
        _columnsTrackPoints.put("verticalSpeedMps", TableInfo.Column("verticalSpeedMps", "REAL", true, 0, null, 1))
        _columnsTrackPoints.put("groundSpeedMps", TableInfo.Column("groundSpeedMps", "REAL", true, 0, null, 1))
        _columnsTrackPoints.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, 1))
        val _foreignKeysTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        // Validation expects the cascade from jumps to track_points; if the CREATE statement
        // dropped the foreign key, this check would reject the table.
        _foreignKeysTrackPoints.add(TableInfo.ForeignKey("jumps", "CASCADE", "NO ACTION", listOf("jumpId"),
            listOf("id")))
        val _indicesTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesTrackPoints.add(TableInfo.Index("index_track_points_jumpId", false, listOf("jumpId"),
            listOf("ASC")))
        val _infoTrackPoints: TableInfo = TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints,
            _indicesTrackPoints)
        val _existingTrackPoints: TableInfo = read(connection, "track_points")
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |track_points(com.peldafen.sora.core.data.TrackPointEntity).
              | Expected:
              |""".trimMargin() + _infoTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingTrackPoints)
        }
        val _columnsRigs: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsRigs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRigs.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsRigs.put("container", TableInfo.Column("container", "TEXT", true, 0, null, 1))
        _columnsRigs.put("mainCanopy", TableInfo.Column("mainCanopy", "TEXT", true, 0, null, 1))
        _columnsRigs.put("mainSizeSqft", TableInfo.Column("mainSizeSqft", "INTEGER", true, 0, null, 1))
        _columnsRigs.put("reserveCanopy", TableInfo.Column("reserveCanopy", "TEXT", true, 0, null, 1))
        _columnsRigs.put("reserveSizeSqft", TableInfo.Column("reserveSizeSqft", "INTEGER", true, 0, null, 1))
        _columnsRigs.put("aadType", TableInfo.Column("aadType", "TEXT", true, 0, null, 1))
        _columnsRigs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsRigs.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, 1))
        _columnsRigs.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, 1))
        _columnsRigs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysRigs: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesRigs: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoRigs: TableInfo = TableInfo("rigs", _columnsRigs, _foreignKeysRigs, _indicesRigs)
        val _existingRigs: TableInfo = read(connection, "rigs")
        if (!_infoRigs.equals(_existingRigs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rigs(com.peldafen.sora.core.data.RigEntity).
              | Expected:
              |""".trimMargin() + _infoRigs + """
              |
              | Found:
              |""".trimMargin() + _existingRigs)
        }
        val _columnsRigComponents: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsRigComponents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRigComponents.put("rigId", TableInfo.Column("rigId", "INTEGER", true, 0, null, 1))
        _columnsRigComponents.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsRigComponents.put("serial", TableInfo.Column("serial", "TEXT", true, 0, null, 1))
        _columnsRigComponents.put("manufactured", TableInfo.Column("manufactured", "TEXT", true, 0, null, 1))
        val _foreignKeysRigComponents: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysRigComponents.add(TableInfo.ForeignKey("rigs", "CASCADE", "NO ACTION", listOf("rigId"),
            listOf("id")))
        val _indicesRigComponents: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesRigComponents.add(TableInfo.Index("index_rig_components_rigId", false, listOf("rigId"),
            listOf("ASC")))
        val _infoRigComponents: TableInfo = TableInfo("rig_components", _columnsRigComponents,
            _foreignKeysRigComponents, _indicesRigComponents)
        val _existingRigComponents: TableInfo = read(connection, "rig_components")
        if (!_infoRigComponents.equals(_existingRigComponents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rig_components(com.peldafen.sora.core.data.ComponentEntity).
              | Expected:
              |""".trimMargin() + _infoRigComponents + """
              |
              | Found:
              |""".trimMargin() + _existingRigComponents)
        }
        val _columnsServiceRules: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsServiceRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsServiceRules.put("rigId", TableInfo.Column("rigId", "INTEGER", true, 0, null, 1))
        _columnsServiceRules.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsServiceRules.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsServiceRules.put("interval", TableInfo.Column("interval", "INTEGER", true, 0, null, 1))
        _columnsServiceRules.put("lastServiceJumpCount", TableInfo.Column("lastServiceJumpCount", "INTEGER", true, 0,
            null, 1))
        _columnsServiceRules.put("lastServiceDate", TableInfo.Column("lastServiceDate", "INTEGER", false, 0, null, 1))
        val _foreignKeysServiceRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysServiceRules.add(TableInfo.ForeignKey("rigs", "CASCADE", "NO ACTION", listOf("rigId"),
            listOf("id")))
        val _indicesServiceRules: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesServiceRules.add(TableInfo.Index("index_service_rules_rigId", false, listOf("rigId"),
            listOf("ASC")))
        val _infoServiceRules: TableInfo = TableInfo("service_rules", _columnsServiceRules, _foreignKeysServiceRules,
            _indicesServiceRules)
        val _existingServiceRules: TableInfo = read(connection, "service_rules")
        if (!_infoServiceRules.equals(_existingServiceRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_rules(com.peldafen.sora.core.data.ServiceRuleEntity).
              | Expected:
              |""".trimMargin() + _infoServiceRules + """
              |
              | Found:
              |""".trimMargin() + _existingServiceRules)
        }
        val _columnsWeatherCache: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // In weather_cache, dzId is primary key position 1 and not an autoincrement id. Its NOT
        // NULL flag is true because the CREATE statement declares it NOT NULL.
        _columnsWeatherCache.put("dzId", TableInfo.Column("dzId", "INTEGER", true, 1, null, 1))
        _columnsWeatherCache.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, 1))
        _columnsWeatherCache.put("model", TableInfo.Column("model", "TEXT", true, 0, null, 1))
        _columnsWeatherCache.put("openMeteoJson", TableInfo.Column("openMeteoJson", "TEXT", true, 0, null, 1))
        _columnsWeatherCache.put("metarJson", TableInfo.Column("metarJson", "TEXT", false, 0, null, 1))
        _columnsWeatherCache.put("metarIcao", TableInfo.Column("metarIcao", "TEXT", false, 0, null, 1))
        _columnsWeatherCache.put("metarDistanceKm", TableInfo.Column("metarDistanceKm", "REAL", false, 0, null, 1))
        val _foreignKeysWeatherCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWeatherCache: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoWeatherCache: TableInfo = TableInfo("weather_cache", _columnsWeatherCache, _foreignKeysWeatherCache,
            _indicesWeatherCache)
        val _existingWeatherCache: TableInfo = read(connection, "weather_cache")
        if (!_infoWeatherCache.equals(_existingWeatherCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |weather_cache(com.peldafen.sora.core.data.WeatherCacheEntity).
              | Expected:
              |""".trimMargin() + _infoWeatherCache + """
              |
              | Found:
              |""".trimMargin() + _existingWeatherCache)
        }
        val _columnsOsmHazards: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsOsmHazards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsOsmHazards.put("dzId", TableInfo.Column("dzId", "INTEGER", true, 0, null, 1))
        _columnsOsmHazards.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsOsmHazards.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsOsmHazards.put("closed", TableInfo.Column("closed", "INTEGER", true, 0, null, 1))
        _columnsOsmHazards.put("pointsJson", TableInfo.Column("pointsJson", "TEXT", true, 0, null, 1))
        _columnsOsmHazards.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysOsmHazards: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysOsmHazards.add(TableInfo.ForeignKey("drop_zones", "CASCADE", "NO ACTION", listOf("dzId"),
            listOf("id")))
        val _indicesOsmHazards: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesOsmHazards.add(TableInfo.Index("index_osm_hazards_dzId", false, listOf("dzId"), listOf("ASC")))
        val _infoOsmHazards: TableInfo = TableInfo("osm_hazards", _columnsOsmHazards, _foreignKeysOsmHazards,
            _indicesOsmHazards)
        val _existingOsmHazards: TableInfo = read(connection, "osm_hazards")
        if (!_infoOsmHazards.equals(_existingOsmHazards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |osm_hazards(com.peldafen.sora.core.data.OsmHazardEntity).
              | Expected:
              |""".trimMargin() + _infoOsmHazards + """
              |
              | Found:
              |""".trimMargin() + _existingOsmHazards)
        }
        val _columnsTerrainGrids: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        // terrain_grids mirrors weather_cache's keying: dzId at primary key position 1, with empty
        // foreign key and index sets.
        _columnsTerrainGrids.put("dzId", TableInfo.Column("dzId", "INTEGER", true, 1, null, 1))
        _columnsTerrainGrids.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, 1))
        _columnsTerrainGrids.put("json", TableInfo.Column("json", "TEXT", true, 0, null, 1))
        val _foreignKeysTerrainGrids: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesTerrainGrids: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoTerrainGrids: TableInfo = TableInfo("terrain_grids", _columnsTerrainGrids, _foreignKeysTerrainGrids,
            _indicesTerrainGrids)
        val _existingTerrainGrids: TableInfo = read(connection, "terrain_grids")
        if (!_infoTerrainGrids.equals(_existingTerrainGrids)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |terrain_grids(com.peldafen.sora.core.data.TerrainGridEntity).
              | Expected:
              |""".trimMargin() + _infoTerrainGrids + """
              |
              | Found:
              |""".trimMargin() + _existingTerrainGrids)
        }
        val _columnsPlacemarkFolders: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsPlacemarkFolders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPlacemarkFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsPlacemarkFolders.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, null, 1))
        _columnsPlacemarkFolders.put("color", TableInfo.Column("color", "TEXT", true, 0, null, 1))
        _columnsPlacemarkFolders.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysPlacemarkFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesPlacemarkFolders: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoPlacemarkFolders: TableInfo = TableInfo("placemark_folders", _columnsPlacemarkFolders,
            _foreignKeysPlacemarkFolders, _indicesPlacemarkFolders)
        val _existingPlacemarkFolders: TableInfo = read(connection, "placemark_folders")
        if (!_infoPlacemarkFolders.equals(_existingPlacemarkFolders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |placemark_folders(com.peldafen.sora.core.places.FolderEntity).
              | Expected:
              |""".trimMargin() + _infoPlacemarkFolders + """
              |
              | Found:
              |""".trimMargin() + _existingPlacemarkFolders)
        }
        val _columnsPlacemarks: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsPlacemarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPlacemarks.put("folderId", TableInfo.Column("folderId", "INTEGER", true, 0, null, 1))
        _columnsPlacemarks.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsPlacemarks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsPlacemarks.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsPlacemarks.put("color", TableInfo.Column("color", "TEXT", true, 0, null, 1))
        _columnsPlacemarks.put("pointsJson", TableInfo.Column("pointsJson", "TEXT", true, 0, null, 1))
        _columnsPlacemarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsPlacemarks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsPlacemarks.put("alertRadiusM", TableInfo.Column("alertRadiusM", "REAL", false, 0, null, 1))
        // The default is compared as the SQL text "1", so changing the column default in the
        // CREATE statement requires changing this string to the same text.
        _columnsPlacemarks.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, "1", 1))
        _columnsPlacemarks.put("activity", TableInfo.Column("activity", "TEXT", false, 0, null, 1))
        _columnsPlacemarks.put("steps", TableInfo.Column("steps", "INTEGER", false, 0, null, 1))
        _columnsPlacemarks.put("statsJson", TableInfo.Column("statsJson", "TEXT", false, 0, null, 1))
        _columnsPlacemarks.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null, 1))
        _columnsPlacemarks.put("planJson", TableInfo.Column("planJson", "TEXT", false, 0, null, 1))
        val _foreignKeysPlacemarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysPlacemarks.add(TableInfo.ForeignKey("placemark_folders", "CASCADE", "NO ACTION",
            listOf("folderId"), listOf("id")))
        val _indicesPlacemarks: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        _indicesPlacemarks.add(TableInfo.Index("index_placemarks_folderId", false, listOf("folderId"),
            listOf("ASC")))
        val _infoPlacemarks: TableInfo = TableInfo("placemarks", _columnsPlacemarks, _foreignKeysPlacemarks,
            _indicesPlacemarks)
        val _existingPlacemarks: TableInfo = read(connection, "placemarks")
        if (!_infoPlacemarks.equals(_existingPlacemarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |placemarks(com.peldafen.sora.core.places.PlacemarkEntity).
              | Expected:
              |""".trimMargin() + _infoPlacemarks + """
              |
              | Found:
              |""".trimMargin() + _existingPlacemarks)
        }
        val _columnsWorkspaces: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsWorkspaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorkspaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsWorkspaces.put("configJson", TableInfo.Column("configJson", "TEXT", true, 0, null, 1))
        _columnsWorkspaces.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorkspaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWorkspaces: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoWorkspaces: TableInfo = TableInfo("workspaces", _columnsWorkspaces, _foreignKeysWorkspaces,
            _indicesWorkspaces)
        val _existingWorkspaces: TableInfo = read(connection, "workspaces")
        if (!_infoWorkspaces.equals(_existingWorkspaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspaces(com.peldafen.sora.core.places.WorkspaceEntity).
              | Expected:
              |""".trimMargin() + _infoWorkspaces + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaces)
        }
        val _columnsImageOverlays: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
        _columnsImageOverlays.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsImageOverlays.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsImageOverlays.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, 1))
        _columnsImageOverlays.put("tlLat", TableInfo.Column("tlLat", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("tlLon", TableInfo.Column("tlLon", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("trLat", TableInfo.Column("trLat", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("trLon", TableInfo.Column("trLon", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("brLat", TableInfo.Column("brLat", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("brLon", TableInfo.Column("brLon", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("blLat", TableInfo.Column("blLat", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("blLon", TableInfo.Column("blLon", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("opacity", TableInfo.Column("opacity", "REAL", true, 0, null, 1))
        _columnsImageOverlays.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, null, 1))
        _columnsImageOverlays.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysImageOverlays: MutableSet<TableInfo.ForeignKey> = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesImageOverlays: MutableSet<TableInfo.Index> = mutableSetOf<TableInfo.Index>()
        val _infoImageOverlays: TableInfo = TableInfo("image_overlays", _columnsImageOverlays,
            _foreignKeysImageOverlays, _indicesImageOverlays)
        val _existingImageOverlays: TableInfo = read(connection, "image_overlays")
        if (!_infoImageOverlays.equals(_existingImageOverlays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |image_overlays(com.peldafen.sora.core.places.ImageOverlayEntity).
              | Expected:
              |""".trimMargin() + _infoImageOverlays + """
              |
              | Found:
              |""".trimMargin() + _existingImageOverlays)
        }
        // Reached only when all fourteen tables matched; a null message accompanies success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tells Room which tables to watch for changes. The same fourteen names as createAllTables
   * appear here, and a table left out would never notify observers of its writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: there are no full-text-search shadow tables and no database views whose
    // source tables need mapping.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "drop_zones", "landing_areas", "jumps",
        "track_points", "rigs", "rig_components", "service_rules", "weather_cache", "osm_hazards", "terrain_grids",
        "placemark_folders", "placemarks", "workspaces", "image_overlays")
  }

  /**
   * Deletes all rows from every listed table but keeps the tables, indexes and stored identity
   * hash.
   */
  public override fun clearAllTables() {
    // Passing true tells Room the schema has foreign keys, so it defers their checks while it
    // deletes. That lets child and parent tables be emptied in this order without constraint
    // failures partway through.
    super.performClear(true, "drop_zones", "landing_areas", "jumps", "track_points", "rigs", "rig_components",
        "service_rules", "weather_cache", "osm_hazards", "terrain_grids", "placemark_folders", "placemarks",
        "workspaces", "image_overlays")
  }

  /**
   * Maps each DAO type to the type converter classes its implementation says it needs. Room checks
   * this against the converters supplied when the database is built and fails if a required one is
   * missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(DropZoneDao::class, DropZoneDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LandingAreaDao::class, LandingAreaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JumpDao::class, JumpDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrackPointDao::class, TrackPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GearDao::class, GearDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WeatherCacheDao::class, WeatherCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HazardDao::class, HazardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlacemarkDao::class, PlacemarkDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so moving an existing database to version 6 relies on migrations
   * supplied elsewhere or on a destructive rebuild through dropAllTables.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the lazily created DAO, so repeated calls on one database object yield the
   * same instance.
   */
  public override fun dropZoneDao(): DropZoneDao = _dropZoneDao.value

  public override fun landingAreaDao(): LandingAreaDao = _landingAreaDao.value

  public override fun jumpDao(): JumpDao = _jumpDao.value

  public override fun trackPointDao(): TrackPointDao = _trackPointDao.value

  public override fun gearDao(): GearDao = _gearDao.value

  public override fun weatherCacheDao(): WeatherCacheDao = _weatherCacheDao.value

  public override fun hazardDao(): HazardDao = _hazardDao.value

  /**
   * Same lazy pattern as the other getters, backed by the PlacemarkDao implementation from the
   * places package.
   */
  public override fun placemarkDao(): PlacemarkDao = _placemarkDao.value
}
