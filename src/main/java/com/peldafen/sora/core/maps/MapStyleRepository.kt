/*
 * Produces map style JSON on the IO dispatcher, saves it in a content-hashed file under the app's
 * styles directory, and returns its file URI with the base source and combined attribution. build
 * fetches or reloads the base style, passes it to MapStyleBuilder, then prunes older style files;
 * offline- copies share the directory and escape that pruning.
 */
package com.peldafen.sora.core.maps

import android.content.Context
import com.peldafen.sora.core.net.HttpClientProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds and caches the merged map style JSON files.
 */
class MapStyleRepository(
    private val context: Context,
    private val http: HttpClientProvider = HttpClientProvider(),
) {
    /**
     * Evaluated on every access, so the directory is recreated if it was removed.
     */
    private val dir: File get() = File(context.filesDir, "styles").apply { mkdirs() }

    suspend fun build(config: MapLayerConfig, custom: List<MapSource>): BuiltStyle =
        withContext(Dispatchers.IO) {
            val base = MapCatalog.find(config.baseId, custom)
                ?: MapCatalog.find("ofm-liberty", custom)!!
            val baseJson = if (base.kind == SourceKind.VECTOR_STYLE) baseStyle(base) else null

            val json = MapStyleBuilder.build(base, baseJson, config, custom)
            // Identical JSON yields the same 16-hex-character name, so an existing file is reused
            // rather than rewritten.
            val hash = sha1(json).take(16)
            val styleFile = File(dir, "style-$hash.json").also { if (!it.exists()) it.writeText(json) }
            // Only other style files left unmodified for over a minute are deleted.
            cleanup(styleFile)

            val active = listOf(base) +
                config.overlays.mapNotNull { o -> MapCatalog.find(o.sourceId, custom) } +
                (if (config.hillshade) listOfNotNull(MapCatalog.find("aws-terrarium", custom)) else emptyList())
            val attribution = active.map { it.attribution }.distinct().joinToString(" · ")

            // baseAvailable is false only for a vector style with neither a download nor a cached
            // copy.
            BuiltStyle(
                uri = "file://${styleFile.absolutePath}",
                base = base,
                baseAvailable = base.kind != SourceKind.VECTOR_STYLE || baseJson != null,
                attribution = attribution,
            )
        }

    /** Copies a live style to a frozen per-region file and returns that file's name. */
    fun freezeForOffline(styleUri: String, regionTag: String): String {
        val src = File(styleUri.removePrefix("file://"))
        val dst = File(dir, frozenName(regionTag))
        src.copyTo(dst, overwrite = true)
        return dst.name
    }

    fun frozenName(regionTag: String) = "offline-$regionTag.json"
    fun hasFrozen(regionTag: String) = File(dir, frozenName(regionTag)).isFile
    fun getStyleDir() = dir
    fun deleteFrozen(regionTag: String) { File(dir, frozenName(regionTag)).delete() }

    private fun baseStyle(base: MapSource): String? {
        val cache = File(dir, "base-${base.id}.json")
        val fresh = http.get(base.url)
        // Only a body starting with a brace after leading whitespace is cached and used; otherwise
        // the last saved copy is returned, or null if there is none.
        if (fresh != null && fresh.trimStart().startsWith("{")) {
            cache.writeText(fresh)
            return fresh
        }
        return if (cache.exists()) cache.readText() else null
    }

    private fun cleanup(keep: File) {
        dir.listFiles()?.filter {
            it.name.startsWith("style-") && it != keep &&
                System.currentTimeMillis() - it.lastModified() > 60_000
        }?.forEach { it.delete() }
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
