/*
 * Turns Android sensor readings into a step count for one session, exposed as a cold Flow.
 * source() picks one sensor kind by hardware availability and permission. steps() registers a
 * single listener for that sensor and turns each event into a running total before emitting it.
 * Each collection gets its own baseline, counter and AccelStepDetector, and the listener is
 * unregistered when collection ends.
 */
package com.peldafen.sora.core.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.peldafen.sora.core.places.AccelStepDetector
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Step tracking via the best-available sensor:
 *  1. TYPE_STEP_COUNTER (cumulative since boot → record a baseline),
 *  2. TYPE_STEP_DETECTOR (one event per step),
 *  3. accelerometer fallback via [AccelStepDetector].
 */
class StepTracker(private val context: Context) {

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val detector = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Below Android Q, ACTIVITY_RECOGNITION is not a runtime permission, so it counts as granted
     * there.
     */
    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Ignores permission, so this can be true while source() still falls back to ACCEL.
     */
    val hasStepSensor: Boolean
        get() = counter != null || detector != null

    enum class Source(val label: String) {
        COUNTER("Step counter"),
        DETECTOR("Step detector"),
        ACCEL("Accelerometer"),
        NONE("None"),
    }

    /**
     * The order sets priority: a device with a step counter but no granted permission skips both
     * step sensors and uses ACCEL if an accelerometer exists.
     */
    fun source(): Source = when {
        counter != null && hasPermission() -> Source.COUNTER
        detector != null && hasPermission() -> Source.DETECTOR
        accel != null -> Source.ACCEL
        else -> Source.NONE
    }

    /** Emits a monotonically increasing step count for the current session. */
    fun steps(): Flow<Int> = callbackFlow {
        val source = source()
        // Collectors get a value at once; for NONE the flow completes after this single 0.
        trySend(0)
        if (source == Source.NONE) {
            close(); return@callbackFlow
        }

        // -1 means no counter reading yet. With a first total of 5230 and a later one of 5242, the
        // flow emits 0 and then 12.
        var baseline = -1f
        var detected = 0
        val accelDetector = AccelStepDetector()

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                when (e.sensor.type) {
                    Sensor.TYPE_STEP_COUNTER -> {
                        val total = e.values[0]
                        if (baseline < 0f) baseline = total
                        // A total below the baseline gives a negative difference, which is clamped
                        // to 0.
                        trySend((total - baseline).toInt().coerceAtLeast(0))
                    }
                    // The pre-increment makes the first detector event emit 1.
                    Sensor.TYPE_STEP_DETECTOR -> trySend(++detected)
                    Sensor.TYPE_ACCELEROMETER -> {
                        if (accelDetector.add(
                                System.currentTimeMillis(),
                                e.values[0], e.values[1], e.values[2],
                            )
                        ) {
                            trySend(accelDetector.steps)
                        }
                    }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        val sensor = when (source) {
            Source.COUNTER -> counter
            Source.DETECTOR -> detector
            Source.ACCEL -> accel
            Source.NONE -> null
        }
        // The accelerometer fallback needs a faster sampling rate than the step sensors.
        val registered = sensor?.let {
            sm.registerListener(
                listener,
                it,
                if (source == Source.ACCEL) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_NORMAL,
            )
        } ?: false

        // If registration fails, the flow ends after the initial 0, and awaitClose still
        // unregisters the listener.
        if (!registered) close()
        awaitClose { sm.unregisterListener(listener) }
    }
}
