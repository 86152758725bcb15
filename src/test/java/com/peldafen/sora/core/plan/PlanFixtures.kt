package com.peldafen.sora.core.plan

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.stubs.RoadNetwork
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** A small mountain network and helpers shared by the planner's tests. */
object PlanFixtures {
    val HUT = GeoPoint(47.0000, 11.0000)
    val ALP = GeoPoint(47.0050, 11.0000)
    val SUMMIT = GeoPoint(47.0150, 11.0000)
    val LAKE = GeoPoint(47.0080, 11.0060)

    /** 40 m west of the hut, off every way. */
    val HUT_OFF_PATH = GeoPoint(47.0000, 10.99947)

    /** A track from the hut to the alp, then a mountain path up to the summit: 200 m of climb. */
    fun network() = RoadNetwork().apply {
        val hut = node(HUT.lat, HUT.lon, 500.0)
        val alp = node(ALP.lat, ALP.lon, 560.0)
        val col = node(47.0100, 11.0000, 640.0)
        val summit = node(SUMMIT.lat, SUMMIT.lon, 700.0)
        way(mapOf("highway" to "track", "surface" to "gravel"), hut, alp)
        way(mapOf("highway" to "path", "sac_scale" to "mountain_hiking"), alp, col, summit)
    }

    /** Robolectric starts with no usable network; the planner's web routers need one. */
    fun goOnline(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper (and its clock) until [done], for work that hops between threads. */
    fun settle(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }
}
