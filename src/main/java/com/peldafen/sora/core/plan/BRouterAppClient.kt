package com.peldafen.sora.core.plan

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException

import btools.routingapp.IBRouterService

import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.util.CrashGuard

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client for the BRouter app's offline on-device routing, bound as an AIDL service.
 */
class BRouterAppClient(private val context: Context) {
    private val mutex = Mutex()

    // Runs the idle unbind on the main thread; uncaught errors go to CrashGuard.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CrashGuard.handler)

    /**
     * Written from the main-thread callbacks and read from the caller's coroutine.
     */
    @Volatile private var service: IBRouterService? = null
    private var connection: ServiceConnection? = null
    private var idle: Job? = null

    /** True if the package is present. */
    fun installed(): Boolean = runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isSuccess

    fun launchIntent(): Intent? = context.packageManager.getLaunchIntentForPackage(PACKAGE)

    /**
     * One leg, routed with the profile's BRouter name. If the app rejects that profile,
     * the leg is retried once with the app's own mode settings instead. The binding is
     * released after a minute without further requests.
     */
    suspend fun route(from: GeoPoint, to: GeoPoint, profile: PlanProfile): RoutedLeg = mutex.withLock {
        idle?.cancel()
        try {
            val req = BRouterAppRequest(
                lats = listOf(from.lat, to.lat),
                lons = listOf(from.lon, to.lon),
                profile = profile.brouter,
            )
            val leg = try {
                BRouterAppResult.parse(call(req))
            } catch (e: RoutingException) {
                // Only a rejected profile is retried; every other failure goes to the caller
                // unchanged.
                if (e.kind != RoutingException.Kind.BAD_PROFILE) throw e
                // One retry without the profile name, using the app's own mode instead.
                BRouterAppResult.parse(call(req.copy(profile = null, v = profile.appV, fast = profile.appFast)))
            }
            leg
        } finally {
            // Runs after success and failure alike. The next route() cancels this job, so the
            // binding is released only after IDLE_MS with no request.
            idle = scope.launch {
                delay(IDLE_MS)
                unbind()
            }
        }
    }

    /** A dead binding is rebound once before giving up. */
    private suspend fun call(req: BRouterAppRequest): String? {
        // The first pass may hit a dead binder; unbind() clears it, so the second bind() makes a
        // fresh connection. Two dead binders in a row end in the "stopped" error.
        repeat(2) {
            val svc = bind()
                ?: throw RoutingException(RoutingException.Kind.UNAVAILABLE, "The BRouter app didn't respond")
            try {
                // The binder call blocks until the app has computed the route, so it runs on IO.
                return withContext(Dispatchers.IO) { svc.getTrackFromParams(bundle(req.toParams())) }
            } catch (e: DeadObjectException) {
                unbind()
            } catch (e: RemoteException) {
                throw RoutingException(RoutingException.Kind.UNAVAILABLE, "The BRouter app failed: ${e.message}")
            }
        }
        throw RoutingException(RoutingException.Kind.UNAVAILABLE, "The BRouter app stopped")
    }

    /** Double arrays and ints keep their types; everything else goes in as a string. */
    internal fun bundle(params: Map<String, Any>): Bundle = Bundle().apply {
        params.forEach { (key, value) ->
            when (value) {
                is DoubleArray -> putDoubleArray(key, value)
                is Int -> putInt(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    private suspend fun bind(): IBRouterService? {
        service?.let { if (it.asBinder().isBinderAlive) return it }
        unbind() // Releases an old, dead connection first.

        // ServiceConnection callbacks are delivered on the main thread, and bindService is issued
        // there too.
        return withContext(Dispatchers.Main) {
            // Null if none of the callbacks arrives within BIND_TIMEOUT_MS; route() then reports
            // UNAVAILABLE.
            withTimeoutOrNull(BIND_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val conn = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                        service = binder?.let { IBRouterService.Stub.asInterface(it) }
                        // A connection can report connected again after a reconnect, and resuming
                        // a finished continuation throws, hence the isActive check.
                        if (cont.isActive) cont.resume(service)
                    }
                    override fun onServiceDisconnected(name: ComponentName?) {
                        service = null
                    }
                    override fun onBindingDied(name: ComponentName?) {
                        // The binding is dead: drop the service and give up on this bind.
                        service = null
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onNullBinding(name: ComponentName?) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
                val intent = Intent().setClassName(PACKAGE, "$PACKAGE.BRouterService")
                // A thrown exception, such as a missing permission, counts as not bound.
                val bound = runCatching {
                    context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                }.getOrDefault(false)
                if (bound) {
                    connection = conn
                } else {
                    // Android asks for unbindService even when bindService returns false;
                    // runCatching covers the case where the connection was never registered.
                    runCatching { context.unbindService(conn) }
                    if (cont.isActive) cont.resume(null)
                }
            }
            }
        }
    }

    private fun unbind() {
        connection?.let { runCatching { context.unbindService(it) } }
        connection = null
        service = null
    }

    companion object {
        const val PACKAGE = "btools.routingapp"
        const val FDROID_URL = "https://f-droid.org/packages/$PACKAGE/"
        const val PLAY_URL = "https://play.google.com/store/apps/details?id=$PACKAGE"

        private const val BIND_TIMEOUT_MS = 3_000L
        private const val IDLE_MS = 60_000L

        /** Attribution for routes computed by the BRouter app. */
        const val ATTRIBUTION = "Routes: BRouter app (offline), © OpenStreetMap contributors"
    }
}
