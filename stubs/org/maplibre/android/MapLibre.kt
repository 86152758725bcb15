// Stand-in for MapLibre Android's entry point (org.maplibre.android.MapLibre). MapLibre's renderer is
// native code that does not load under Robolectric; this stand-in and the classes beside it keep
// what the app sets (camera, style JSON, sources, layers, offline regions) so the app's code runs.
package org.maplibre.android

import android.content.Context
import com.peldafen.sora.core.net.HttpClientProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** Initialisation handle; the stand-in keeps only the application context. */
class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: MapLibre(app).also { instance = it }
        }
    }
}

/**
 * Loads style JSON, TileJSON and tiles for the stand-in the way the engine's own file source does:
 * `file://` and `asset://` from the device, loopback URLs directly, and every other URL through the
 * app's shared client (so a local stand-in server can answer for outside hosts).
 */
internal object Resources {
    private val loopback by lazy { OkHttpClient() }

    class Answer(val code: Int, val body: ByteArray?)

    fun fetch(context: Context?, url: String): Answer = when {
        url.startsWith("file://") -> File(url.removePrefix("file://")).let {
            if (it.isFile) Answer(200, it.readBytes()) else Answer(404, null)
        }
        url.startsWith("asset://") -> runCatching {
            Answer(200, context!!.assets.open(url.removePrefix("asset://")).use { it.readBytes() })
        }.getOrElse { Answer(404, null) }
        else -> {
            val host = runCatching { java.net.URI(url).host }.getOrNull()
            val client = if (host == "127.0.0.1" || host == "localhost") loopback else HttpClientProvider.shared
            client.newCall(Request.Builder().url(url).build()).execute().use { Answer(it.code, it.body?.bytes()) }
        }
    }

    fun text(context: Context?, url: String): String? =
        runCatching { fetch(context, url).takeIf { it.code in 200..299 }?.body?.toString(Charsets.UTF_8) }.getOrNull()
}
