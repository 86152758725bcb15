/*
 * Checks that HttpClientProvider sends requests straight to their host while no localServer is
 * set, without adding the ORIGINAL_HOST header. While a started StubServer is open, requests meant
 * for other hosts reach it with method, path, query and body intact. Closing that server through
 * use sets localServer back to null.
 */
package com.peldafen.sora.core.net

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.stubs.StubServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class HttpClientProviderTest {

    @Test
    fun offByDefaultRequestsGoToTheirOwnHost() {
        assertNull(HttpClientProvider.localServer)
        MockWebServer().use { own ->
            own.enqueue(MockResponse().setBody("direct"))
            assertEquals("direct", HttpClientProvider().get(own.url("/v1/forecast").toString()))
            assertNull(own.takeRequest().getHeader(HttpClientProvider.ORIGINAL_HOST))
        }
    }

    @Test
    fun localServerReceivesRequestsMeantForOtherHosts() {
        StubServer().route("api.example") { req ->
            StubServer.Response(200, "${req.method} ${req.path} ${req.query["id"]} ${req.text}")
        }.start().use {
            // An https URL on another host still reaches the stub, and the stub echoes what it
            // received.
            val answer = HttpClientProvider().postJson("https://api.example/jumps?id=7", "{}")
            assertEquals("POST /jumps 7 {}", answer)
        }
        assertNull(HttpClientProvider.localServer)
    }
}
