package com.peldafen.sora.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records coroutine failures that nothing else caught, so Settings → About can show, share and
 * clear the error log instead of the app dying on a background failure.
 */
object CrashGuard {
    private const val TAG = "CrashGuard"
    private const val FILE = "error-log.txt"
    private const val ENTRY = "=== "

    @Volatile
    private var logFile: File? = null

    /** Called once from the application's start; until then failures only reach logcat. */
    fun install(context: Context) {
        logFile = file(context)
    }

    /** Passed to launch and CoroutineScope so an uncaught failure is recorded, not rethrown. */
    val handler = CoroutineExceptionHandler { _, e -> record("uncaught", e) }

    fun record(where: String, e: Throwable) {
        Log.e(TAG, where, e)
        val f = logFile ?: return
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        synchronized(this) {
            runCatching { f.appendText("$ENTRY$stamp $where\n${e.stackTraceToString()}\n") }
        }
    }

    /** Number of failures in the log. */
    fun count(context: Context): Int =
        read(context)?.lineSequence()?.count { it.startsWith(ENTRY) } ?: 0

    /** The whole log, or null when nothing was recorded. */
    fun read(context: Context): String? = file(context).takeIf { it.exists() }?.readText()?.ifEmpty { null }

    fun clear(context: Context) {
        synchronized(this) { file(context).delete() }
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)
}
