package com.peldafen.sora.core.account

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the main thread while the test thread keeps the main looper going, so code
 * that hops to Dispatchers.Main (view models, the map snapshot) can finish.
 */
internal fun <T> onIo(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    val end = System.currentTimeMillis() + 30_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

/** Waits for [condition], running the main looper meanwhile. */
internal fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
