package com.peldafen.sora.core.plan

/** Growable double array builder that avoids boxing values. */
class DoubleArrayBuilder {
    private var buf = DoubleArray(256)
    var size = 0
        private set
    fun add(v: Double) {
        // Doubling keeps appends amortised constant time.
        if (size == buf.size) buf = buf.copyOf(size * 2)
        buf[size++] = v
    }
    /**
     * Throws on an empty builder (index -1).
     */
    fun last(): Double = buf[size - 1]
    fun toArray(): DoubleArray = buf.copyOf(size)
}
