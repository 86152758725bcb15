package com.peldafen.sora.stubs

import com.peldafen.sora.core.net.HttpClientProvider
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stand-in for the outside servers the app calls (weather, elevation, geocoding, routing, the app's
 * backend, …), which can't be had here: one HTTP server on 127.0.0.1 that the app's HTTP reaches
 * through [HttpClientProvider.localServer]. Each request is handed to the handler registered for the
 * host it was meant for (the [HttpClientProvider.ORIGINAL_HOST] header); the handlers answer from
 * data given to them at run time.
 */
class StubServer : Closeable {

    class Request(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val text: String get() = body.toString(Charsets.UTF_8)
    }

    class Response(val status: Int, val body: ByteArray, val contentType: String = "application/json") {
        constructor(status: Int, text: String, contentType: String = "application/json") :
            this(status, text.toByteArray(), contentType)
    }

    /** Answers one request; null means "no such resource" (404). */
    fun interface Handler {
        fun handle(request: Request): Response?
    }

    private val handlers = mutableMapOf<String, Handler>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The requests served so far, oldest first. */
    val requests: MutableList<Request> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Serves requests meant for [host] (a host name such as "api.open-meteo.com"). */
    fun route(host: String, handler: Handler): StubServer = apply { synchronized(handlers) { handlers[host] = handler } }

    init {
        server.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst(HttpClientProvider.ORIGINAL_HOST) ?: ex.requestHeaders.getFirst("Host") ?: ""
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val request = Request(
                ex.requestMethod, host, ex.requestURI.path, query,
                ex.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }, ex.requestBody.readBytes(),
            )
            requests += request
            val handler = synchronized(handlers) { handlers[host] }
            val response = runCatching { handler?.handle(request) }
                .getOrElse { Response(500, it.toString(), "text/plain") }
                ?: Response(404, "no such resource: $host${request.path}", "text/plain")
            ex.responseHeaders.add("Content-Type", response.contentType)
            ex.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            ex.responseBody.use { it.write(response.body) }
        }
    }

    /** Starts serving and points the app's HTTP here. */
    fun start(): StubServer = apply {
        server.start()
        HttpClientProvider.localServer = baseUrl
    }

    /** Stops serving and sends the app's HTTP to its own hosts again. */
    override fun close() {
        HttpClientProvider.localServer = null
        server.stop(0)
    }
}
