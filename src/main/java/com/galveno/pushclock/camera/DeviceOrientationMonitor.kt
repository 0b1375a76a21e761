/*
 * Turns gravity-sensor readings into a Compose boolean state that tells whether the phone is held
 * on its side. A sensor listener is registered when the composable enters composition and removed
 * on dispose. It writes straight into a remembered mutable state, which is the object callers
 * read.
 */
package com.galveno.pushclock.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.abs

private const val EXPECTED_ENTER = 0.7f
private const val EXPECTED_RELEASE = 0.4f
private const val FLAT_GUARD = 0.85f

/**
 * Watches the gravity vector and exposes whether the phone looks "sideways",
 * i.e. in landscape instead of upright.
 *
 * Reads `TYPE_GRAVITY` if the device exposes it, otherwise the accelerometer.
 * With the phone on its side, gravity lies along the device's x axis, so
 * `ax / g` approaches 1. Hysteresis (enter > EXPECTED_ENTER, leave < EXPECTED_RELEASE)
 * prevents flicker when the angle hovers near the boundary. Readings taken while
 * the phone lies flat (`|az| / g > FLAT_GUARD`) are ignored.
 *
 * When no suitable sensor is available the state stays `false`.
 */
@Composable
fun rememberIsPhoneSideways(): State<Boolean> {
    val context = LocalContext.current
    // Remembered so the same state object survives recomposition; the listener below writes into
    // it and the function returns it as is.
    val state = remember { mutableStateOf(false) }

    // Keyed on Unit, so the listener is registered once when the composable enters composition and
    // is not registered again on recomposition.
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Dividing by standard gravity gives a fraction of g; for example x = 8.3 m/s²
                // becomes about 0.85, which is past the 0.7 enter level.
                val x = event.values[0] / SensorManager.GRAVITY_EARTH
                val z = event.values[2] / SensorManager.GRAVITY_EARTH
                // Phone lying flat: z dominates, so the reading says nothing about sideways.
                if (abs(z) > FLAT_GUARD) return
                // Hysteresis example: x rising to 0.75 sets true, dropping back to 0.5 leaves it
                // true, and only a reading below 0.4 sets false again.
                when {
                    abs(x) > EXPECTED_ENTER -> state.value = true
                    abs(x) < EXPECTED_RELEASE -> state.value = false
                    // else: deadband — keep prior state
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        // With no sensor manager, or neither a gravity nor an accelerometer sensor, nothing is
        // registered and the state stays at its initial false.
        if (sensor != null && sensorManager != null) {
            sensorManager.registerListener(
                listener,
                sensor,
                SensorManager.SENSOR_DELAY_UI,
            )
        }

        onDispose {
            // Unregistering here stops callbacks once the composable leaves composition, so the
            // listener no longer writes to the state.
            sensorManager?.unregisterListener(listener)
        }
    }

    return state
}
