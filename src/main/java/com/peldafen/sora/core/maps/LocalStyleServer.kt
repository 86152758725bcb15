package com.peldafen.sora.core.maps

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * A tiny loopback HTTP server whose only job is to serve MapLibre style JSON
 * files from [dir] at `http://127.0.0.1:<port>/styles/<name>`.
 *
 * Deliberately NOT a general server:
 *  - binds `127.0.0.1` only (loopback, unreachable from the LAN);
 *  - serves only the allowlisted [NAME] pattern (`offline-<digits>.json`) — a request
 *    for anything else, a path-traversal attempt, or a method other than GET/HEAD is a 404;
 *  - each request is closed after one response (`Connection: close`), so there is no
 *    keep-alive parsing to get wrong.
 *
 * It reads `dir` per request, so freshly written style files appear immediately.
 * Errors while accepting or handling a request are swallowed.
 */
class LocalStyleServer(private val dir: File, private val preferredPort: Int = DEFAULT_PORT) {

    /**
     * Null before the first start and after stop; start also rebinds if the held socket has been
     * closed.
     */
    @Volatile private var socket: ServerSocket? = null

    /** Start if needed; returns the bound port. */
    @Synchronized
    @Throws(IOException::class)
    fun start(): Int {
        // A second start while running returns the same port instead of binding another socket, so
        // url() can call it on every use.
        socket?.takeIf { !it.isClosed }?.let { return it.localPort }
        val addr = InetAddress.getByName("127.0.0.1")
        // Try the preferred port and the nine after it; if all are taken, fall back to
        // an ephemeral one rather than failing.
        val bound = (0 until 10)
            .firstNotNullOfOrNull { i -> runCatching { ServerSocket(preferredPort + i, 16, addr) }.getOrNull() }
            ?: ServerSocket(0, 16, addr)
        socket = bound
        thread(isDaemon = true, name = "sora-style-server") {
            while (!bound.isClosed) {
                // Closing the socket in stop makes accept throw, which ends this loop instead of
                // spinning.
                val client = runCatching { bound.accept() }.getOrNull() ?: break
                // One thread per connection, so a client stalled on the 10 s read timeout cannot
                // block accepting others.
                thread(isDaemon = true, name = "sora-style-request") { runCatching { handle(client) } }
            }
        }
        return bound.localPort
    }

    /** URL for a style [fileName] (e.g. `offline-<packId>.json`). */
    @Throws(IOException::class)
    fun url(fileName: String): String = "http://127.0.0.1:${start()}/styles/$fileName"

    @Synchronized
    fun stop() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun handle(client: Socket) {
        client.use { s ->
            s.soTimeout = 10_000
            // ISO-8859-1 maps every byte to one char, so reading the request line never fails on
            // malformed bytes.
            val reader = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val requestLine = reader.readLine() ?: return
            // Drain the headers (we don't need them) up to the blank line.
            while (true) { val line = reader.readLine() ?: break; if (line.isEmpty()) break }

            // For example, "GET /styles/offline-42.json HTTP/1.1" gives method GET and target
            // /styles/offline-42.json.
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0)
            val target = parts.getOrNull(1)?.substringBefore('?') // drop any query string
            // Only targets under PREFIX qualify; "/styles/offline-7.json" leaves "offline-7.json"
            // to check against NAME.
            val name = target?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)
            val file = when {
                (method == "GET" || method == "HEAD") && name != null && name.matches(NAME) ->
                    File(dir, name).takeIf { it.isFile }
                else -> null
            }

            val out = s.getOutputStream()
            if (file == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            } else {
                // The whole file is read first so Content-Length is exact, which Connection: close
                // clients rely on.
                val body = file.readBytes()
                val head = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${body.size}\r\n" +
                    "Cache-Control: max-age=3600\r\n" +
                    "Connection: close\r\n\r\n"
                out.write(head.toByteArray())
                // HEAD gets identical headers, including the real length, but no body.
                if (method == "GET") out.write(body)
            }
            out.flush()
        }
    }

    companion object {
        private const val PREFIX = "/styles/"
        // The only filenames this server serves, so traversal (`..`, `/`), odd
        // extensions, and anything else are 404.
        val NAME = Regex("^offline-[0-9]{1,20}\\.json$")
        // Default loopback port for the style server.
        const val DEFAULT_PORT = 47285
    }
}
