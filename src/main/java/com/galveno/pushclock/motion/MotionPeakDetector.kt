package com.galveno.pushclock.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Counts peaks from Linear Acceleration (acceleration without gravity), falling back
 * to the accelerometer; readings are converted to g.
 *
 * Algorithm: a slow running **baseline** (EMA over `baselineSmoothing`) continuously
 * absorbs rest position and changes in grip. A rep is counted when the *deviation*
 * from the baseline crosses `+rise` (and, with `fall != null`, drops back under
 * `fall` — a complete swing arc, which does not double-count one motion).
 */
class MotionPeakDetector(
    context: Context,
    private val tuning: MotionPeakTuning,
) : SensorEventListener {

    enum class Availability { OK, UNAVAILABLE }

    /**
     * Fixed at construction; start() does nothing when UNAVAILABLE.
     */
    val availability: Availability

    private val _reps = MutableStateFlow(0)
    val reps: StateFlow<Int> = _reps

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * The accelerometer fallback includes gravity, so its resting magnitude is about 1 g. The
     * baseline absorbs that offset.
     */
    private val sensor: Sensor? =
        sensorManager?.let {
            it.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
                ?: it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }

    private var isRunning = false
    private var baselineMagnitude = 0.0
    private var hasBaseline = false
    private var aboveThreshold = false
    private var lastRepAtMs = 0L

    init {
        availability =
            if (sensor != null) Availability.OK else Availability.UNAVAILABLE
    }

    fun start() {
        if (isRunning || availability != Availability.OK) return
        isRunning = true
        // Each start begins a fresh count and detector state. A repeated start while running
        // returns early and keeps the count.
        _reps.value = 0
        lastRepAtMs = 0L
        baselineMagnitude = 0.0
        hasBaseline = false
        aboveThreshold = false
        sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!isRunning) return
        sensorManager?.unregisterListener(this)
        isRunning = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val gravity = SensorManager.GRAVITY_EARTH
        // Dividing by GRAVITY_EARTH puts thresholds in g, so 3.92 m/s² becomes 0.4 g.
        val ax = event.values[0] / gravity
        val ay = event.values[1] / gravity
        val az = event.values[2] / gravity
        val mag = sqrt((ax * ax + ay * ay + az * az).toDouble())

        // The first sample only seeds the baseline and can never count as a rep.
        if (!hasBaseline) {
            baselineMagnitude = mag
            hasBaseline = true
            return
        }

        // Deviation is taken before this sample is blended in, so a spike is not partly absorbed.
        // Example: baseline 1.0, mag 1.2, smoothing 0.9 gives deviation 0.2 and a new baseline of
        // 1.02.
        val deviation = mag - baselineMagnitude
        // Baseline (grip/rest position) continuously absorbs slow changes — otherwise
        // repositioning the phone would be counted as reps.
        baselineMagnitude = baselineMagnitude * tuning.baselineSmoothing +
            mag * (1 - tuning.baselineSmoothing)

        val fall = tuning.fallThresholdG
        // While armed, nothing counts until the deviation drops below fall.
        if (fall != null && aboveThreshold) {
            if (deviation < fall) aboveThreshold = false
            return
        }

        if (deviation <= tuning.riseThresholdG) return

        val now = SystemClock.elapsedRealtime()
        // lastRepAtMs == 0 means no rep yet. A peak inside the cooldown still arms the fall, so
        // the same swing cannot count once the cooldown ends.
        if (lastRepAtMs != 0L && now - lastRepAtMs < tuning.minIntervalMs) {
            if (fall != null) aboveThreshold = true
            return
        }
        _reps.value += 1
        lastRepAtMs = now
        if (fall != null) aboveThreshold = true
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
