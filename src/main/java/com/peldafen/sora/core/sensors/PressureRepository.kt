package com.peldafen.sora.core.sensors

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The phone's barometer. */
class PressureRepository(private val sm: SensorManager) {

    /**
     * Static pressure readings in hPa. [delay] is a SensorManager rate (SENSOR_DELAY_GAME = 1 for
     * a jump's vertical speed, SENSOR_DELAY_NORMAL = 3 for a walk). Without a barometer the flow
     * completes at once.
     */
    fun pressureFlow(delay: Int = SensorManager.SENSOR_DELAY_NORMAL): Flow<Float> = callbackFlow {
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
        if (sensor == null) { close(); return@callbackFlow }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) { trySend(e.values[0]) }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit
        }
        if (!sm.registerListener(listener, sensor, delay)) close()
        awaitClose { sm.unregisterListener(listener) }
    }
}
