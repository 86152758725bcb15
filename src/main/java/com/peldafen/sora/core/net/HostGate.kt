package com.peldafen.sora.core.net

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-host politeness gate: `withHost(host, minGap) {...}` spaces consecutive
 * calls to that host by at least `minGap` ms, process-wide, and runs them one
 * at a time.
 */
object HostGate {
    private class Slot { val mutex: Mutex = Mutex(); @Volatile var last = 0L }
    private val slots = ConcurrentHashMap<String, Slot>()

    suspend fun <T> withHost(host: String, minGapMs: Long, block: suspend () -> T): T {
        val slot = slots.getOrPut(host) { Slot() }
        // The lock is held through the wait and the call, so calls to one host run in turn.
        slot.mutex.withLock {
            // The gap counts from when the previous call finished.
            val wait = slot.last + minGapMs - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            try {
                return block()
            } finally {
                // Set even when the block throws, so failed calls are spaced too.
                slot.last = System.currentTimeMillis()
            }
        }
    }
}
