package com.peldafen.sora.core.places.io

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Minimal zip helpers. */
object Zip {
    /**
     * The decompressed entries, keyed by name. Capped at [limitBytes] decompressed so a
     * highly-compressible "zip bomb" cannot exhaust memory (the expansion defense).
     */
    @Throws(UnsupportedFileException::class, IOException::class)
    fun entries(bytes: ByteArray, limitBytes: Long = 120L * 1024 * 1024): Map<String, ByteArray> {
        // Keys are normalized names. A later entry with the same name replaces the earlier one.
        val map = mutableMapOf<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var n = zis.read(buf)
                    while (n >= 0) {
                        total += n
                        if (total > limitBytes) break
                        out.write(buf, 0, n)
                        n = zis.read(buf)
                    }
                    val d = out.toByteArray()
                    // The limit applies to the running total across all entries. It is checked
                    // while each entry is read.
                    if (total > limitBytes) throw UnsupportedFileException("Archive expands to more than ${limitBytes / 1024 / 1024} MB")
                    // Backslash separators become '/', so names written on Windows look up the
                    // same way.
                    map[e.name.replace('\\', '/')] = d
                }
                e = zis.nextEntry
            }
        }
        return map
    }

    /** All entry names in the archive, or an empty list if it cannot be read. */
    fun names(bytes: ByteArray): List<String> = runCatching {
        val out = mutableListOf<String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var e = zis.nextEntry
            // Directory entries are included, and names are kept as stored.
            while (e != null) { out.add(e.name); e = zis.nextEntry }
        }
        out
    }.getOrElse { emptyList() }

    /** Package named `(path, bytes)` entries into one zip archive. */
    fun many(entries: List<Pair<String, ByteArray>>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zos ->
            entries.forEach { (n, d) ->
                val e = ZipEntry(n)
                // ZipOutputStream rejects a repeated name with a ZipException.
                zos.putNextEntry(e); zos.write(d); zos.closeEntry()
            }
        }
        // Read only after use{} has closed the stream, which writes the central directory; earlier
        // bytes are incomplete.
        return bos.toByteArray()
    }

    /** Package a single file under [name] as a zip archive. */
    @Throws(IOException::class)
    fun single(name: String, data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zos ->
            zos.putNextEntry(ZipEntry(name)); zos.write(data); zos.closeEntry()
        }
        return bos.toByteArray()
    }
}
