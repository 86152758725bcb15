/*
 * Each test inserts its own rows through the DAOs or the repositories over them, then reads them
 * back to check query order, filters, replace-on-conflict writes and foreign-key cascades. The
 * migration test instead builds a version-1 file with raw SQL at the app's real database path and
 * opens it through the app singleton.
 */
package com.peldafen.sora.core.data

import android.app.Application
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.core.places.FolderEntity
import com.peldafen.sora.core.places.ImageOverlayEntity
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.WorkspaceEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Opens the real [AppDatabase] through its hand-kept AppDatabase_Impl and runs every DAO against
 * the schema the Impl creates; the migration test checks the migrations against the same schema.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh in-memory database for each test, since JUnit makes a new instance for each test
     * method; it is separate from the AppDatabase.getInstance singleton.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()

    /**
     * Closes the in-memory database after each test, which discards its data.
     */
    @After fun close() = db.close()

    /**
     * Coordinates and elevation are fixed; only the name varies, so name ordering can be checked.
     */
    private suspend fun newDz(name: String = "Skydive Sora") =
        db.dropZoneDao().insert(DropZoneEntity(name = name, latitude = 46.0, longitude = 7.0, elevationM = 480.0))

    /**
     * The areas and hazards here all hang off one drop zone id, so the delete at the end can show
     * the cascade.
     */
    @Test
    fun dropZonesAreasAndHazards() = runBlocking {
        val dzDao = db.dropZoneDao()
        val id = newDz()
        newDz("Alpha")
        // all() lists by name: "Alpha" comes first though it was inserted second.
        assertEquals(listOf("Alpha", "Skydive Sora"), dzDao.all().map { it.name })
        // update writes the whole copied row; observe then emits the stored values.
        dzDao.update(dzDao.get(id)!!.copy(patternSide = "RIGHT", targetLat = 46.001))
        assertEquals("RIGHT", dzDao.observe(id).first()!!.patternSide)

        val areas = db.landingAreaDao()
        areas.insert(LandingAreaEntity(dzId = id, name = "main", pointsJson = "[]"))
        areas.insert(LandingAreaEntity(dzId = id, name = "Alt", kind = AreaKind.OUT.name, pointsJson = "[]"))
        // The flow lists the DZ's areas by name, with "Alt" ahead of "main".
        assertEquals(listOf("Alt", "main"), areas.observeForDz(id).first().map { it.name })
        areas.delete(areas.forDz(id).first { it.name == "Alt" })
        assertEquals(listOf("main"), areas.forDz(id).map { it.name })

        val hazards = db.hazardDao()
        // A DZ with no hazards fetched yet reads as null, not 0.
        assertNull(hazards.hazardsFetchedAt(id))
        hazards.replaceHazards(id, listOf(OsmHazardEntity(dzId = id, kind = "WATER", name = "lake", closed = true, pointsJson = "[]", fetchedAt = 5)))
        hazards.replaceHazards(id, listOf(OsmHazardEntity(dzId = id, kind = "POWER_LINE", name = "line", closed = false, pointsJson = "[]", fetchedAt = 9)))
        // The second replace drops the first set for this DZ, so only "line" and its fetchedAt of
        // 9 remain.
        assertEquals(listOf("line"), hazards.hazards(id).map { it.name })
        assertEquals(9L, hazards.hazardsFetchedAt(id))
        hazards.upsertTerrain(TerrainGridEntity(id, 1, "{}"))
        hazards.upsertTerrain(TerrainGridEntity(id, 2, "{\"n\":1}"))
        // Both terrain rows share the DZ id, so the second upsert replaces the first, and its
        // second field, 2, is read back as fetchedAt.
        assertEquals(2L, hazards.terrain(id)!!.fetchedAt)

        // Deleting the drop zone cascades to its areas and hazards (foreign keys are on).
        dzDao.delete(dzDao.get(id)!!)
        assertNull(dzDao.get(id))
        assertTrue(areas.forDz(id).isEmpty() && hazards.hazards(id).isEmpty())
    }

    @Test
    fun jumpsTracksAndShares() = runBlocking {
        val jumps = JumpRepository(db)
        // On an empty table the first jump takes whatever nextJumpNumber gives; after it and a
        // draft numbered 0, the next number is 2.
        val first = jumps.insert(JumpEntity(jumpNumber = jumps.nextJumpNumber(), startedAt = 1_000))
        jumps.insert(JumpEntity(jumpNumber = 0, startedAt = 3_000, isDraft = true))
        assertEquals(2, jumps.nextJumpNumber())
        // The draft is left out of the logged list.
        assertEquals(listOf(first), jumps.observeLogged().first().map { it.id })
        // The latest draft is the one started at 3000.
        assertEquals(3_000L, jumps.observeLatestDraft().first()!!.startedAt)
        // A plain insert never overwrites an existing jump.
        assertThrows(SQLiteConstraintException::class.java) {
            // assertThrows takes a plain lambda, so the suspending insert runs inside its own
            // runBlocking.
            runBlocking { jumps.insert(JumpEntity(id = first, jumpNumber = 9, startedAt = 0)) }
        }

        // Points go in newest first; track returns them ordered by timeMillis.
        jumps.addTrack(listOf(20L, 10L).map {
            TrackPointEntity(jumpId = first, timeMillis = it, latitude = 46.0, longitude = 7.0, gpsAltitudeMslM = null, aglM = 0.0, verticalSpeedMps = 0.0, groundSpeedMps = 0.0, phase = "CANOPY")
        })
        assertEquals(listOf(10L, 20L), jumps.track(first).map { it.timeMillis })

        jumps.update(jumps.get(first)!!.copy(shareId = "abc", shareVisibility = "PRIVATE"))
        // Once the jump has a shareId and PRIVATE visibility, pendingShares lists it.
        assertEquals(listOf(first), jumps.pendingShares().map { it.id })
        // Visibility is changed by share id, not by jump id.
        jumps.setShareVisibility("abc", "PUBLIC")
        assertEquals("PUBLIC", jumps.byShareId("abc")!!.shareVisibility)
        jumps.clearAllShares()
        // clearAllShares removes the share id but keeps the jump.
        assertNull(jumps.get(first)!!.shareId)

        jumps.delete(jumps.get(first)!!)
        // Track points are deleted along with their jump.
        assertTrue(jumps.track(first).isEmpty())
    }

    @Test
    fun rigsComponentsAndRules() = runBlocking {
        val gear = GearRepository(db)
        val dao = db.gearDao()
        val rig = gear.insertRig(RigEntity(name = "Main rig"))
        val spare = gear.insertRig(RigEntity(name = "Spare"))
        // The first rig becomes current on its own.
        assertEquals(rig, gear.currentRig()!!.id)
        // setActive makes the spare the current rig.
        gear.setActive(spare)
        assertEquals(spare, gear.currentRig()!!.id)
        gear.updateRig(gear.rig(rig)!!.copy(archived = true))
        // The archived rig stays in observeRigs, listed after Spare, but activeRigs leaves it out.
        assertEquals(listOf("Spare", "Main rig"), gear.observeRigs().first().map { it.name })
        assertEquals(listOf("Spare"), gear.activeRigs().map { it.name })

        gear.addComponent(ComponentEntity(rigId = rig, name = "AAD"))
        val rule = gear.addRule(ServiceRuleEntity(rigId = rig, label = "Repack", interval = 180))
        db.jumpDao().insert(JumpEntity(jumpNumber = 1, startedAt = 0, rigId = rig))
        // With one jump logged on the rig, marking the rule serviced stores 1 as
        // lastServiceJumpCount.
        gear.markServiced(dao.allRules().single { it.id == rule })
        assertEquals(1, dao.allRules().single().lastServiceJumpCount)
        // There is one status for the rig's one rule.
        assertEquals(1, gear.observeRuleStatuses(rig).first().size)

        gear.deleteComponent(dao.observeComponents(rig).first().single())
        assertTrue(dao.observeComponents(rig).first().isEmpty())
        gear.addComponent(ComponentEntity(rigId = rig, name = "Reserve"))
        gear.deleteRig(gear.rig(rig)!!)
        // Deleting the rig also removes its remaining component and its rule, matching the ON
        // DELETE CASCADE keys of rig_components and service_rules.
        assertTrue(dao.observeComponents(rig).first().isEmpty() && dao.allRules().isEmpty())
    }

    @Test
    fun weatherCacheUpserts() = runBlocking {
        val dao = db.weatherCacheDao()
        dao.upsert(WeatherCacheEntity(1, 10, "gfs", "{}", null, null, null))
        // dzId is the key, so the second upsert for DZ 1 replaces the first row, model and METAR
        // fields included.
        dao.upsert(WeatherCacheEntity(1, 20, "icon", "{}", "[]", "LSGS", 12.5))
        val row = dao.observe(1).first()!!
        assertEquals(20L to "LSGS", row.fetchedAt to row.metarIcao)
        // A DZ with nothing cached reads as null.
        assertNull(dao.get(2))
    }

    @Test
    fun placesFoldersOverlaysAndWorkspaces() = runBlocking {
        val dao = db.placemarkDao()
        // Waypoints get a 50 m alert radius and tracks get none, so only the waypoint is expected
        // from alertWaypoints.
        fun place(name: String, type: String) =
            PlacemarkEntity(folderId = 0, type = type, name = name, pointsJson = "[]", alertRadiusM = if (type == "WAYPOINT") 50.0 else null)
        // importInto returns the new folder's id, and both places are then found in that folder
        // even though they were built with folderId 0.
        val folder = dao.importInto(FolderEntity(name = "Trip"), listOf(place("Summit", "WAYPOINT"), place("Walk", "TRACK")))
        assertEquals(listOf("Summit", "Walk"), dao.inFolder(folder).map { it.name })
        assertEquals(listOf("Walk"), dao.observeTracks().first().map { it.name })
        assertEquals(listOf("Summit"), dao.alertWaypoints().map { it.name })
        // search matches "umm" inside "Summit", not only at the start of a name.
        assertEquals(listOf("Summit"), dao.search("umm").map { it.name })

        val summit = dao.inFolder(folder).first { it.name == "Summit" }
        dao.setVisible(summit.id, false)
        // Hiding one placemark drops it from the visible list.
        assertEquals(listOf("Walk"), dao.observeVisible().first().map { it.name })
        dao.updateFolder(dao.folders().single().copy(visible = false))
        // Hiding the folder also hides the placemark still marked visible.
        assertTrue(dao.observeVisible().first().isEmpty())

        // The corners top-left, top-right, bottom-right and bottom-left form a 1° by 1° rectangle.
        val overlay = dao.insertOverlay(ImageOverlayEntity(name = "scan", filePath = "/x", tlLat = 1.0, tlLon = 2.0, trLat = 1.0, trLon = 3.0, brLat = 0.0, brLon = 3.0, blLat = 0.0, blLon = 2.0))
        dao.updateOverlay(dao.observeOverlays().first().single().copy(opacity = 0.5f))
        // The float opacity is compared exactly, so it must be read back unchanged.
        assertEquals(0.5f, dao.observeOverlays().first().single().opacity)
        dao.deleteOverlay(dao.observeOverlays().first().single { it.id == overlay })
        dao.insertWorkspace(WorkspaceEntity(name = "Alps", configJson = "{}"))
        dao.deleteWorkspace(dao.observeWorkspaces().first().single())
        assertTrue(dao.observeOverlays().first().isEmpty() && dao.observeWorkspaces().first().isEmpty())

        dao.deleteFolder(dao.folders().single())
        // Deleting the folder takes its placemarks with it.
        assertTrue(dao.inFolder(folder).isEmpty())
    }

    /** A version-1 file is opened by [AppDatabase.getInstance], which migrates it to the Impl's schema. */
    @Test
    fun migratesVersion1FileToCurrentSchema() = runBlocking {
        // Writes at the path for AppDatabase.NAME, the file getInstance opens; the parent folder
        // is created first because a fresh app data folder may not have it yet.
        val file = app.getDatabasePath(AppDatabase.NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            V1_SCHEMA.forEach(v1::execSQL)
            // Raw inserts must fill every NOT NULL column of the version-1 tables, since no column
            // there has a default.
            v1.execSQL("INSERT INTO drop_zones (name, latitude, longitude, elevationM, landingRule, landingHeadings, phone, defaultAircraft, createdAt) VALUES ('Old DZ', 46, 7, 480, 'INTO_WIND', '', '', '', 0)")
            v1.execSQL("INSERT INTO jumps (jumpNumber, startedAt, dzName, aircraft, jumpType, cutaway, notes, photoUris, isDraft, source) VALUES (42, 0, 'Old DZ', '', 'Belly', 0, '', '', 0, 'MANUAL')")
            // Marking the file as version 1 makes Room migrate it on open rather than treat it as
            // current.
            v1.version = 1
        }
        try {
            // An instance left by an earlier test of this JVM would be handed back instead.
            AppDatabase.closeAndReset()
            val migrated = AppDatabase.getInstance(app)
            // Rows written under version 1 survive the migration.
            assertEquals("Old DZ", migrated.dropZoneDao().all().single().name)
            assertEquals(42, migrated.jumpDao().allLogged().single().jumpNumber)
            // Tables added by later versions are there and usable.
            migrated.placemarkDao().insertFolder(FolderEntity(name = "New"))
            assertEquals(1, migrated.placemarkDao().folders().size)
        } finally {
            // Resets again so no later test is handed this file's instance.
            AppDatabase.closeAndReset()
        }
    }

    private companion object {
        /** The tables of schema version 1: today's, less what MIGRATION_1_2 and later add. */
        val V1_SCHEMA = listOf(
            "CREATE TABLE `drop_zones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevationM` REAL NOT NULL, `targetLat` REAL, `targetLon` REAL, `landingRule` TEXT NOT NULL, `landingHeadings` TEXT NOT NULL, `phone` TEXT NOT NULL, `defaultAircraft` TEXT NOT NULL, `metarIcao` TEXT, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE `landing_areas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dzId` INTEGER NOT NULL, `name` TEXT NOT NULL, `kind` TEXT NOT NULL, `pointsJson` TEXT NOT NULL, FOREIGN KEY(`dzId`) REFERENCES `drop_zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_landing_areas_dzId` ON `landing_areas` (`dzId`)",
            "CREATE TABLE `jumps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jumpNumber` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `dzId` INTEGER, `dzName` TEXT NOT NULL, `aircraft` TEXT NOT NULL, `jumpType` TEXT NOT NULL, `rigId` INTEGER, `exitAltitudeFt` INTEGER, `deployAltitudeFt` INTEGER, `freefallSeconds` INTEGER, `canopySeconds` INTEGER, `maxDescentRateMps` REAL, `landingLat` REAL, `landingLon` REAL, `distanceToTargetM` REAL, `cutaway` INTEGER NOT NULL, `notes` TEXT NOT NULL, `photoUris` TEXT NOT NULL, `windsAloftJson` TEXT, `isDraft` INTEGER NOT NULL, `source` TEXT NOT NULL)",
            "CREATE INDEX `index_jumps_startedAt` ON `jumps` (`startedAt`)",
            "CREATE INDEX `index_jumps_rigId` ON `jumps` (`rigId`)",
            "CREATE INDEX `index_jumps_dzId` ON `jumps` (`dzId`)",
            "CREATE TABLE `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jumpId` INTEGER NOT NULL, `timeMillis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `gpsAltitudeMslM` REAL, `aglM` REAL NOT NULL, `verticalSpeedMps` REAL NOT NULL, `groundSpeedMps` REAL NOT NULL, `phase` TEXT NOT NULL, FOREIGN KEY(`jumpId`) REFERENCES `jumps`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_track_points_jumpId` ON `track_points` (`jumpId`)",
            "CREATE TABLE `rigs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `container` TEXT NOT NULL, `mainCanopy` TEXT NOT NULL, `mainSizeSqft` INTEGER NOT NULL, `reserveCanopy` TEXT NOT NULL, `reserveSizeSqft` INTEGER NOT NULL, `aadType` TEXT NOT NULL, `notes` TEXT NOT NULL, `archived` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE `rig_components` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rigId` INTEGER NOT NULL, `name` TEXT NOT NULL, `serial` TEXT NOT NULL, `manufactured` TEXT NOT NULL, FOREIGN KEY(`rigId`) REFERENCES `rigs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_rig_components_rigId` ON `rig_components` (`rigId`)",
            "CREATE TABLE `service_rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rigId` INTEGER NOT NULL, `label` TEXT NOT NULL, `kind` TEXT NOT NULL, `interval` INTEGER NOT NULL, `lastServiceJumpCount` INTEGER NOT NULL, `lastServiceDate` INTEGER, FOREIGN KEY(`rigId`) REFERENCES `rigs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_service_rules_rigId` ON `service_rules` (`rigId`)",
            "CREATE TABLE `weather_cache` (`dzId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `model` TEXT NOT NULL, `openMeteoJson` TEXT NOT NULL, `metarJson` TEXT, `metarIcao` TEXT, `metarDistanceKm` REAL, PRIMARY KEY(`dzId`))",
        )
    }
}
