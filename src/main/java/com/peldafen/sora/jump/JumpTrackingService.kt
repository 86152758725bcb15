package com.peldafen.sora.jump

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.peldafen.sora.R
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.util.BackgroundTracking
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that keeps a live jump running with the screen off: it starts the shared
 * [JumpSessionManager] on its own scope, shows an ongoing notification with the phase and a Stop
 * action, and ends itself once the session has landed or been stopped.
 */
class JumpTrackingService : Service() {

    companion object {
        const val ACTION_START = "com.peldafen.sora.START_JUMP"
        const val ACTION_STOP = "com.peldafen.sora.STOP_JUMP"
        private const val CHANNEL = "jump"
        private const val NOTIFICATION_ID = 2009

        /** Starts the service and, with it, a jump session; it goes foreground at once. */
        fun start(context: Context) {
            val intent = Intent(context, JumpTrackingService::class.java).setAction(ACTION_START)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                // The system can refuse a foreground start from the background.
                CrashGuard.record("jump tracking start refused", e)
            }
        }

        /** Ends the session (saved after an exit, discarded before one) and the service. */
        fun stop(context: Context) {
            val intent = Intent(context, JumpTrackingService::class.java).setAction(ACTION_STOP)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                CrashGuard.record("jump tracking stop refused", e)
            }
        }
    }

    private val session get() = (application as SoraApplication).container.jumpSession

    /** The session's sensor jobs run here, so destroying the service stops them. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashGuard.handler)

    // The phone is in a pocket with the screen off for the whole jump.
    private val wakeLock by lazy { BackgroundTracking.newWakeLock(this, "jump") }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        try {
            // A foreground start must be followed promptly by startForeground, before any work.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification(session.state.value.phase),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
        } catch (e: Exception) {
            CrashGuard.record("jump tracking could not go foreground", e)
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_START -> scope.launch {
                session.onPhaseChanged = { phase ->
                    if (phase == JumpPhase.LANDED) scope.launch { finish() } else updateNotification(phase)
                }
                runCatching { wakeLock?.acquire(2 * 60 * 60_000L) }
                session.start(scope)
            }
            ACTION_STOP -> scope.launch {
                session.stop()
                finish()
            }
        }
        // A jump can't be resumed after the process died, so the system shouldn't restart it.
        return START_NOT_STICKY
    }

    /** The session is over: drop the notification and end the service. */
    private suspend fun finish() = withContext(Dispatchers.Main) {
        session.onPhaseChanged = null
        ServiceCompat.stopForeground(this@JumpTrackingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        scope.cancel()
        super.onDestroy()
    }

    private fun ensureChannel() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Jump tracking", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun updateNotification(phase: JumpPhase) {
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(phase))
        } catch (e: SecurityException) {
            // Without the notification permission the service runs on without updates.
            CrashGuard.record("jump notification", e)
        }
    }

    private fun notification(phase: JumpPhase): Notification {
        val stop = PendingIntent.getService(
            this, 0, Intent(this, JumpTrackingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.sora_logo)
            .setContentTitle("Jump tracking · ${phase.label}")
            .setContentText("Exit, opening and landing are detected automatically.")
            .setContentIntent(open)
            .addAction(0, "Stop", stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
