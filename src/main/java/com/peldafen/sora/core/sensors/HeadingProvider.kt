package com.peldafen.sora.core.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

/**
 * Magnetic North azimuth (0..360°) relative to the device's TOP edge. Pointing
 * the top edge at a target gives its bearing directly. Includes pitch/roll
 * (single-axis approximations).
 *
 * Source preference:
 *  1. ROTATION_VECTOR — hardware magnetometer + gyro fusion.
 *  2. TYPE_MAGNETIC_FIELD + TYPE_ACCELEROMETER — used on devices that don't
 *     ship a rotation-vector sensor. Gravity must have been sampled before a
 *     magnetometer update can produce a reading; until getRotationMatrix
 *     succeeds the flow stays silent.
 *
 * Low-pass filtering smooths sensor noise; emission is continuous (no throttle),
 * so every sensor update the hardware hands us is delivered.
 */
class HeadingProvider(context: Context) {

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationSensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accel: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val mag: Sensor? = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /** True when we have at least one full sensor path available. */
    val available: Boolean get() = rotationSensor != null || (accel != null && mag != null)

    /** Human-readable name of the sensor path in use. */
    val sourceLabel: String
        get() = when {
            rotationSensor != null -> "Rotation vector (magnetometer + gyro)"
            mag != null -> "Magnetometer + accelerometer"
            else -> "None"
        }

    /**
     * Stream of [HeadingSample]. [displayRotation] returns the current Android
     * Display.getRotation() value — pass a lambda so the provider re-reads it
     * on every sensor tick and adapts to mid-session rotations without the
     * caller having to restart the flow.
     */
    fun headings(displayRotation: () -> Int = { android.view.Surface.ROTATION_0 }): Flow<HeadingSample> = callbackFlow {
        // With no complete sensor path the flow completes without emitting.
        if (!available) { close(); return@callbackFlow }

        // Buffers live per collection, so concurrent collectors never share filter state.
        val r = FloatArray(9); val rRemap = FloatArray(9)
        val gravity = FloatArray(3); val geomag = FloatArray(3); val orient = FloatArray(3)
        var haveGravity = false
        var haveGeomag = false
        var lastAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        val srcLabel = sourceLabel

        fun emit() {
            val rot = displayRotation()
            // Remapping by display rotation keeps azimuth, pitch and roll tied to the screen's
            // current top edge rather than the device's natural one.
            val (axisX, axisY) = when (rot) {
                android.view.Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                android.view.Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                android.view.Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            SensorManager.remapCoordinateSystem(r, axisX, axisY, rRemap)
            SensorManager.getOrientation(rRemap, orient)
            val az = Math.toDegrees(orient[0].toDouble())
            val pitch = Math.toDegrees(orient[1].toDouble())
            val roll = Math.toDegrees(orient[2].toDouble())
            // trySend never suspends, which suits a sensor callback outside any coroutine; a
            // sample the channel can't take is dropped.
            trySend(
                HeadingSample(
                    magneticDeg = (az + 360) % 360,
                    pitchDeg = pitch,
                    rollDeg = roll,
                    accuracy = lastAccuracy,
                    source = srcLabel
                )
            )
        }

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                when (e.sensor.type) {
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        SensorManager.getRotationMatrixFromVector(r, e.values)
                        emit()
                    }
                    Sensor.TYPE_ACCELEROMETER -> {
                        lowPass(e.values, gravity)
                        haveGravity = true
                    }
                    Sensor.TYPE_MAGNETIC_FIELD -> {
                        lowPass(e.values, geomag)
                        haveGeomag = true
                        lastAccuracy = e.accuracy
                        // Mag events also arrive on the rotation-vector path, but accel is never
                        // registered there, so haveGravity stays false and only the rotation
                        // vector emits. A false return from getRotationMatrix leaves no usable
                        // matrix, so nothing is sent.
                        if (haveGravity && SensorManager.getRotationMatrix(r, null, gravity, geomag)) {
                            emit()
                        }
                    }
                }
            }
            override fun onAccuracyChanged(s: Sensor?, acc: Int) {
                if (s?.type == Sensor.TYPE_MAGNETIC_FIELD || s?.type == Sensor.TYPE_ROTATION_VECTOR) lastAccuracy = acc
            }
        }

        // If we have the rotation-vector sensor, it alone gives us everything.
        // Keep mag subscribed so we still get accuracy info, but we don't emit
        // twice per tick (the rotation-vector path emits once).
        if (rotationSensor != null) {
            sm.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
            // Magnetometer here only feeds accuracy, so a slower rate suffices.
            if (mag != null) sm.registerListener(listener, mag, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            // Fallback path: accel + mag both must report before we can produce
            // a rotation matrix. Register both at UI rate.
            sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
            sm.registerListener(listener, mag, SensorManager.SENSOR_DELAY_UI)
        }

        // Cancelling the collector unregisters every sensor this listener holds.
        awaitClose { sm.unregisterListener(listener) }
    }

    private fun lowPass(input: FloatArray, out: FloatArray) {
        // Exponential smoothing with weight 0.2. Buffers start at zero, so a steady 9.8 reading
        // yields 1.96, then 3.53, then 4.78; early fallback headings lag until the filter settles.
        for (i in 0..2) out[i] = out[i] + (input[i] - out[i]) * 0.2f
    }
}
