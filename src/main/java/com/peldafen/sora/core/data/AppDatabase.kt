/*
 * Defines the Room database that stores jump logs, track points, gear, drop zones and their areas,
 * weather and hazard caches, terrain grids and placemark data in a single file. Callers get one
 * shared instance from getInstance, which builds it under a lock and registers the migrations,
 * then use the DAO accessors, which Room implements. Each migration moves the schema up one
 * version, and Room runs them in sequence, so a version 1 install passes through all five to reach
 * 6.
 */
package com.peldafen.sora.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peldafen.sora.core.places.FolderEntity
import com.peldafen.sora.core.places.ImageOverlayEntity
import com.peldafen.sora.core.places.PlacemarkDao
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.WorkspaceEntity

/**
 * The entity list and version together define the schema Room expects. Changing an entity needs a
 * higher version and a matching Migration, or opening an existing database fails. With
 * exportSchema false, no schema JSON is written.
 */
@Database(
    entities = [
        JumpEntity::class, TrackPointEntity::class,
        RigEntity::class, ComponentEntity::class, ServiceRuleEntity::class, DropZoneEntity::class,
        LandingAreaEntity::class,
        WeatherCacheEntity::class,
        OsmHazardEntity::class,
        TerrainGridEntity::class,
        PlacemarkEntity::class,
        FolderEntity::class,
        WorkspaceEntity::class,
        ImageOverlayEntity::class
    ],
    version = 6,
    exportSchema = false
)
/**
 * Converters are registered at database level, so Room can apply them to fields in every entity
 * and DAO listed here.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun jumpDao(): JumpDao
    abstract fun trackPointDao(): TrackPointDao
    abstract fun gearDao(): GearDao
    abstract fun dropZoneDao(): DropZoneDao
    abstract fun landingAreaDao(): LandingAreaDao
    abstract fun weatherCacheDao(): WeatherCacheDao
    abstract fun hazardDao(): HazardDao
    abstract fun placemarkDao(): PlacemarkDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked null check in getInstance
         * on other threads.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * File name of the database on the device; changing it makes Room open a separate, empty
         * file rather than the existing one.
         */
        const val NAME = "paradrop.db"

        /**
         * After migrating, Room checks each table against its entity and fails on any difference,
         * so column names, types, nullability and keys in these SQL strings must match the entity
         * classes exactly.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // drop zones: pattern side
                db.execSQL("ALTER TABLE `drop_zones` ADD COLUMN `patternSide` TEXT")
                // jumps: logbook signature + canopy performance
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `signatureName` TEXT")
                // Like the other columns added here, this one is nullable with no default, so
                // existing jump rows read NULL.
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `signatureLicence` TEXT")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `signaturePath` TEXT")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `canopyAirspeedMps` REAL")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `canopyDescentMps` REAL")
                // new tables
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `osm_hazards` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`dzId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "`closed` INTEGER NOT NULL, `pointsJson` TEXT NOT NULL, " +
                        "`fetchedAt` INTEGER NOT NULL, FOREIGN KEY(`dzId`) REFERENCES " +
                        "`drop_zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                // Indexes the foreign key's child column, so lookups and cascading deletes by dzId
                // need not scan osm_hazards.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_osm_hazards_dzId` ON `osm_hazards` (`dzId`)")
                // dzId alone is the primary key, so terrain_grids holds at most one row per drop
                // zone, and a second insert with the same dzId conflicts.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `terrain_grids` (" +
                        "`dzId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, " +
                        "`json` TEXT NOT NULL, PRIMARY KEY(`dzId`))"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `placemark_folders` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, `visible` INTEGER NOT NULL, `color` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `placemarks` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`folderId` INTEGER NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "`description` TEXT NOT NULL, `color` TEXT NOT NULL, `pointsJson` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, " +
                        "`alertRadiusM` REAL, FOREIGN KEY(`folderId`) REFERENCES " +
                        "`placemark_folders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_placemarks_folderId` ON `placemarks` (`folderId`)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `workspaces` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, `configJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `image_overlays` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, `filePath` TEXT NOT NULL, " +
                        "`tlLat` REAL NOT NULL, `tlLon` REAL NOT NULL, `trLat` REAL NOT NULL, `trLon` REAL NOT NULL, " +
                        "`brLat` REAL NOT NULL, `brLon` REAL NOT NULL, `blLat` REAL NOT NULL, `blLon` REAL NOT NULL, " +
                        "`opacity` REAL NOT NULL, `visible` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)"
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The sharing columns are nullable, so jumps from before this step start with no
                // share data.
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `shareId` TEXT")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `shareVisibility` TEXT")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `shareUrl` TEXT")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `sharedAt` INTEGER")
                db.execSQL("ALTER TABLE `jumps` ADD COLUMN `shareSyncedAt` INTEGER")
                // SQLite treats NULLs as distinct in a UNIQUE index, so any number of unshared
                // jumps may keep a NULL shareId, while each non-null shareId can appear only once.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_jumps_shareId` ON `jumps` (`shareId`)")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 1 is
                // needed here, and it makes every existing placemark visible.
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `visible` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `activity` TEXT")
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `steps` INTEGER")
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `statsJson` TEXT")
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `photoPath` TEXT")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `placemarks` ADD COLUMN `planJson` TEXT")
            }
        }

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two threads that both saw null from building two
         * databases. applicationContext keeps the database from holding a short-lived context.
         */
        fun getInstance(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, NAME
            )
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                    MIGRATION_4_5, MIGRATION_5_6
                )
                .build().also { INSTANCE = it }
        }

        /** Close and drop the cached instance so the next getInstance() opens a fresh one. */
        fun closeAndReset() { synchronized(this) { INSTANCE?.close(); INSTANCE = null } }
    }
}
