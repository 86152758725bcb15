package com.peldafen.sora.core.net

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.TimeUnit

/**
 * All of the app's HTTP goes through here: one shared OkHttp client and blocking helpers that
 * return the body text, or null on any failure or non-2xx answer.
 *
 * [localServer] is the one setting that points this HTTP at a stand-in server on this machine.
 */
class HttpClientProvider(val client: OkHttpClient = shared) {

    fun get(url: String): String? = call(Request.Builder().url(url).get().build())

    fun postJson(url: String, json: String): String? =
        call(Request.Builder().url(url).post(json.toRequestBody(JSON)).build())

    fun postForm(url: String, fields: Map<String, String>): String? {
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        return call(Request.Builder().url(url).post(form).build())
    }

    private fun call(request: Request): String? = runCatching {
        client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Header that carries the host a request was meant for when [localServer] redirects it. */
        const val ORIGINAL_HOST = "X-Original-Host"

        /**
         * Base URL of a server on this machine (such as `http://127.0.0.1:8080`) that receives every
         * request in place of its own host, with the path and query kept and the meant host in
         * [ORIGINAL_HOST]. Null, the default, sends each request to its own host. Starts from the
         * system property `sora.http.localServer`.
         */
        @Volatile
        var localServer: String? = System.getProperty("sora.http.localServer")

        private val redirect = Interceptor { chain ->
            val request = chain.request()
            val base = localServer?.toHttpUrl()
            if (base == null || request.url.host == base.host && request.url.port == base.port) {
                chain.proceed(request)
            } else {
                // toUri() escapes what the local server's URI parser refuses (e.g. `|` in a query).
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build().toUri()
                chain.proceed(request.newBuilder().url(url.toString()).header(ORIGINAL_HOST, request.url.host).build())
            }
        }

        /** One client for the app, so connections and threads are shared. */
        val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(redirect)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }
}
