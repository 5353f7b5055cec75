/*
 * Reports the compass heading in degrees from the rotation-vector sensor, falling back to the
 * geomagnetic one. Callers call start and stop; each accepted event becomes a rotation matrix, is
 * remapped using the display rotation read fresh on every event, and its azimuth goes to
 * onHeading. The arrays are scratch buffers reused across events.
 */
package com.dorvevex.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface

class PhoneCompass(
    context: Context,
    private val rotation: () -> Int,
    private val onHeading: (Double) -> Unit,
) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        ?: manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    private val matrix = FloatArray(9)
    private val adjusted = FloatArray(9)
    private val orientation = FloatArray(3)

    /**
     * Returns false when neither sensor exists or registration fails, so no heading will arrive.
     */
    fun start(): Boolean = sensor?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) } ?: false
    fun stop() = manager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        // Unreliable readings are dropped here, which is why onAccuracyChanged ignores accuracy.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        // Remap axes so the azimuth follows the current display rotation.
        val axes = when (rotation()) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, adjusted)
        val azimuth = Math.toDegrees(SensorManager.getOrientation(adjusted, orientation)[0].toDouble())
        // Azimuth comes in the range −180 to 180; shifting maps −90 to 270 and keeps 45.
        onHeading((azimuth + 360.0) % 360.0)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
