package com.peldafen.sora.core.share

import com.peldafen.sora.core.account.LivePoint

/**
 * Bounded, thread-safe in-memory buffer of live points.
 *
 * Points are appended via [add]; callers [peek] a snapshot and [drop] it once handled.
 * Decimates on overflow instead of growing without bound.
 */
class LiveBuffer(private val max: Int = 5_000) {
    private val items = ArrayList<LivePoint>()

    val size: Int get() = synchronized(items) { items.size }

    fun add(p: LivePoint) {
        synchronized(items) {
            items.add(p)
            if (items.size > max) {
                // Decimate the older half by 2 rather than growing without bound.
                val half = items.size / 2
                val keptOld = items.subList(0, half).filterIndexed { i, _ -> i % 2 == 0 }
                // Example with max 5000: at 5001 items, half is 2500, so 1250 older points survive
                // plus the 2501 newer ones, leaving 3751.
                val merged = keptOld + items.subList(half, items.size)
                items.clear(); items.addAll(merged)
            }
        }
    }

    fun peek(n: Int): List<LivePoint> = synchronized(items) { items.take(n) }

    /**
     * Removes from the front, the same end peek reads from; an n larger than size is clamped, so
     * over-dropping is harmless.
     */
    fun drop(n: Int) { synchronized(items) { repeat(minOf(n, items.size)) { items.removeAt(0) } } }

    fun clear() { synchronized(items) { items.clear() } }
}
