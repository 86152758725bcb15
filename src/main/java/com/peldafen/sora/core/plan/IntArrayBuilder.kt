package com.peldafen.sora.core.plan

/** Growable int array builder that avoids boxing values. */
class IntArrayBuilder {
    private var buf = IntArray(256)
    var size = 0
        private set
    fun add(v: Int) {
        // Doubling keeps appends amortised constant time.
        if (size == buf.size) buf = buf.copyOf(size * 2)
        buf[size++] = v
    }
    fun toArray(): IntArray = buf.copyOf(size)
}
