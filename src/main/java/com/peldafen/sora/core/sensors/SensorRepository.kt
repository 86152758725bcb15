package com.peldafen.sora.core.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/** Entry point to the device's position and pressure sensors, one per app (AppContainer.sensors). */
class SensorRepository(context: Context) {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    val locationRepository = LocationRepository(context.applicationContext)
    val pressureRepository = PressureRepository(sm)

    /** Whether the phone has a barometer; without one, heights come from GPS and terrain. */
    fun hasPressureSensor(): Boolean = sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null
}
