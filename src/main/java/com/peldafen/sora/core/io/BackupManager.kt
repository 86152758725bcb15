/*
 * Packs the app's database file, its settings file and the flat files of two folders under
 * filesDir into a zip written to a content Uri, and unpacks such a zip back over the live data.
 * backup checkpoints the database first so the copied file holds every record. restore stages the
 * database and settings in a cache folder, checks that a non-empty database arrived, and only then
 * closes the database and overwrites the live files. restartApp relaunches the main activity and
 * ends the process. deleteEverything clears the tables, several folders under filesDir and the
 * cache, and leaves settings in place.
 */
package com.peldafen.sora.core.io

import android.content.Context
import android.net.Uri
import com.peldafen.sora.core.data.AppDatabase
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates and restores a portable backup of user data: the Room
 * database, the DataStore settings and the user-managed files
 * (signatures, overlays).
 */
object BackupManager {
    /**
     * Serves both as the zip entry name and as the file name given to getDatabasePath, so changing
     * it changes both, and zips made under the old name would fail the check in restore.
     */
    private const val DB_ENTRY = "paradrop.db"
    /**
     * Also the file name under filesDir/datastore, so the entry restores to the path it was read
     * from.
     */
    private const val SETTINGS_ENTRY = "paradrop_settings.preferences_pb"
    private const val SIGNATURES = "signatures"

    // Folders under filesDir whose files go into a backup.
    private val FILE_DIRS = listOf(SIGNATURES, "overlays")

    private fun settingsFile(context: Context): File =
        File(context.filesDir, "datastore/$SETTINGS_ENTRY")

    /** Writes a backup zip to [target]. Returns true on success. */
    suspend fun backup(context: Context, target: Uri): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // Flush the WAL so the single db file holds every record.
            val db = AppDatabase.getInstance(context)
            // The cursor is stepped and then closed by use; the result row is not read.
            db.openHelper.writableDatabase
                .query("PRAGMA wal_checkpoint(FULL)")
                .use { it.moveToFirst() }

            val dbFile = context.getDatabasePath(DB_ENTRY)
            // error throws, which runCatching turns into a false result.
            val output = context.contentResolver.openOutputStream(target)
                ?: error("Cannot open destination")

            output.use { raw ->
                ZipOutputStream(raw).use { zip ->
                    zip.putNextEntry(ZipEntry(DB_ENTRY))
                    // A missing database file throws here, and the whole backup returns false.
                    dbFile.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()

                    val settings = settingsFile(context)
                    if (settings.exists()) {
                        zip.putNextEntry(ZipEntry(SETTINGS_ENTRY))
                        settings.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }

                    // listFiles gives null for a missing folder, so that folder adds nothing;
                    // subfolders are skipped, giving entries such as "overlays/a.png".
                    FILE_DIRS.forEach { dir ->
                        File(context.filesDir, dir).listFiles()?.forEach { file ->
                            if (file.isFile) {
                                zip.putNextEntry(ZipEntry("$dir/${file.name}"))
                                file.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }
                    }
                }
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Replaces the live database, settings and user files with those of
     * the backup at [source]. Returns true on success.
     */
    suspend fun restore(context: Context, source: Uri): Boolean = withContext(Dispatchers.IO) {
        // Cleared on every call, so files left by an earlier run are never taken as staged data.
        val staging = File(context.cacheDir, "restore").apply {
            deleteRecursively()
            mkdirs()
        }
        runCatching {
            val input = context.contentResolver.openInputStream(source)
                ?: error("Cannot open backup")
            input.use { raw ->
                ZipInputStream(raw).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val name = entry.name
                        when {
                            // These two are only staged here; the live copies are untouched until
                            // the check below passes.
                            name == DB_ENTRY || name == SETTINGS_ENTRY -> {
                                val out = File(staging, name)
                                out.outputStream().use { zip.copyTo(it) }
                            }

                            else -> {
                                // "signatures/s1.png" gives dir signatures and fileName s1.png,
                                // while "overlays/x/y.png" is written as overlays/y.png. Other
                                // names, names with "..", and names ending in '/' are skipped.
                                // These files go straight into filesDir during the scan, before
                                // the database check.
                                val dir = FILE_DIRS.firstOrNull { name.startsWith("$it/") }
                                val fileName = name.substringAfterLast('/')
                                if (dir != null && !name.contains("..") && fileName.isNotBlank()) {
                                    val target = File(context.filesDir, dir).apply { mkdirs() }
                                    File(target, fileName).outputStream().use { zip.copyTo(it) }
                                }
                            }
                        }
                        entry = zip.nextEntry
                    }
                }
            }

            val stagedDb = File(staging, DB_ENTRY)
            // require throws IllegalArgumentException, which runCatching turns into a false
            // result.
            require(stagedDb.exists() && stagedDb.length() > 0) { "Not a Sora backup" }

            AppDatabase.closeAndReset()
            val liveDb = context.getDatabasePath(DB_ENTRY)
            // The old journal files are removed so they are not paired with the copied database
            // file.
            File(liveDb.path + "-wal").delete()
            File(liveDb.path + "-shm").delete()
            stagedDb.copyTo(liveDb, overwrite = true)

            val stagedSettings = File(staging, SETTINGS_ENTRY)
            if (stagedSettings.exists()) {
                val live = settingsFile(context)
                live.parentFile?.mkdirs()
                stagedSettings.copyTo(live, overwrite = true)
            }
            true
        }.getOrDefault(false).also {
            // The staging folder is deleted whether the restore returned true or false.
            staging.deleteRecursively()
        }
    }

    /**
     * Restarts the app: relaunches the main activity in a fresh task
     * and terminates the process.
     */
    fun restartApp(activity: android.app.Activity) {
        // NEW_TASK together with CLEAR_TASK starts the activity in a new task and clears the old
        // one.
        activity.startActivity(
            android.content.Intent(activity, com.peldafen.sora.MainActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finishAffinity()
        // Ending the process means singletons such as the database start fresh when the activity
        // is created again.
        kotlin.system.exitProcess(0)
    }

    /** Wipes every local record and user file (settings survive). */
    suspend fun deleteEverything(context: Context): Boolean = withContext(Dispatchers.IO) {
        AppDatabase.getInstance(context).clearAllTables()
        FILE_DIRS.forEach { File(context.filesDir, it).deleteRecursively() }
        File(context.filesDir, "dem").deleteRecursively()
        File(context.filesDir, "plan").deleteRecursively()
        File(context.filesDir, "plan3d").deleteRecursively()
        // The Boolean returned comes only from this cache deletion; the results of the earlier
        // deletions are ignored.
        context.cacheDir.deleteRecursively()
    }
}
