/*
 * Fetches one routed leg from the BRouter web service as GeoJSON. route calls once and, only on a
 * KILLED_OR_TIMEOUT failure, waits and calls it a second time. once builds the request URL inside
 * HostGate.withHost and maps network failures to RoutingException kinds. It then reads the body on
 * the IO dispatcher and either classifies an error status or parses the leg on the Default
 * dispatcher.
 */
package com.peldafen.sora.core.plan

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.net.HostGate
import com.peldafen.sora.core.net.HttpClientProvider
import com.peldafen.sora.core.net.await
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Online engine: brouter.de, GeoJSON output. Requests go through the host gate with 1 s
 * spacing; a KILLED_OR_TIMEOUT failure is retried once after 2 s, any other failure is rethrown.
 */
class BRouterWebClient(
    private val http: HttpClientProvider = HttpClientProvider(),
) {
    /**
     * Built lazily from the shared client on first use. The 75 s call timeout bounds the whole
     * call, while the 70 s read timeout bounds each read.
     */
    private val client: OkHttpClient by lazy {
        http.client.newBuilder()
            .readTimeout(70, TimeUnit.SECONDS)
            .callTimeout(75, TimeUnit.SECONDS)
            .build()
    }

    /** One leg (exactly two points) -> one alternative. */
    suspend fun route(from: GeoPoint, to: GeoPoint, profile: PlanProfile): RoutedLeg =
        try {
            once(from, to, profile)
        } catch (e: RoutingException) {
            if (e.kind == RoutingException.Kind.KILLED_OR_TIMEOUT) {
                delay(2_000)
                // This second attempt is not caught, so any failure here propagates out of route.
                once(from, to, profile)  // single retry after +2 s
            } else throw e
        }

    private suspend fun once(from: GeoPoint, to: GeoPoint, profile: PlanProfile): RoutedLeg =
        HostGate.withHost(HOST, 1_000L) {
            // Points are written longitude first. Locale.US keeps a dot as the decimal separator,
            // so lon 8.5, lat 47.3 becomes "8.500000,47.300000".
            val lonlats = String.format(Locale.US, "%.6f,%.6f|%.6f,%.6f",
                from.lon, from.lat, to.lon, to.lat)
            val url = "https://$HOST/brouter?lonlats=$lonlats" +
                "&profile=${profile.brouter}&alternativeidx=0&format=geojson"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Sora/0.4 (Android skydiving app; com.example.sora)")
                .build()
            // InterruptedIOException is a subclass of IOException, so it must be caught first, or
            // timeouts would be reported as UNAVAILABLE.
            val response = try {
                client.newCall(request).await()
            } catch (e: InterruptedIOException) {
                throw RoutingException(RoutingException.Kind.KILLED_OR_TIMEOUT,
                    "The routing server took too long")
            } catch (e: IOException) {
                throw RoutingException(RoutingException.Kind.UNAVAILABLE,
                    "No connection to the routing server")
            }
            // use closes the response even when classification or parsing throws.
            response.use { resp ->
                val body = withContext(Dispatchers.IO) { resp.body?.string().orEmpty() }
                // The body is read before the status check so that classifyError can inspect it. A
                // null body becomes an empty string.
                if (!resp.isSuccessful) throw BRouterGeoJson.classifyError(resp.code, body)
                withContext(Dispatchers.Default) { BRouterGeoJson.parse(body, Engine.BROUTER_WEB) }
            }
        }

    companion object {
        const val HOST = "brouter.de"
        const val ATTRIBUTION = "Routes: BRouter (brouter.de), © OpenStreetMap contributors"
    }
}
