/*
 * Turns device orientation into a tilt offset for Compose, normalized to [-1, 1] per axis and then
 * scaled by depthMultiplier. A DisposableEffect picks the best available sensor and builds a
 * listener that maps raw readings to the normalized range and smooths them. It ties registration
 * to the lifecycle, so the sensor runs only while the owner is resumed. The filter values live
 * inside the effect, so changing any key restarts smoothing from zero.
 */
package com.dornelio.tgproxy.ui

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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.abs

// Экранный эффект наклона на базе датчиков устройства.
//
// 1. Возвращает один State<Offset>. Если эффект выключен или включен Power Save режим,
//    значение сбрасывается в ноль, и слушатель сенсора не регистрируется.
// 2. Порог: состояние обновляется только при изменении больше 0.002f.
// 3. EMA-фильтр с весом нового значения 0.14f сглаживает дрожь.
@Composable
fun rememberSensorTilt(
    enabled: Boolean,
    powerSaveActive: Boolean,
    depthMultiplier: Float = 1.0f
): State<Offset> {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val tiltState = remember { mutableStateOf(Offset.Zero) }

    // финальное условие защиты батареи и производительности
    val shouldListen = enabled && !powerSaveActive

    // Any change of these keys disposes the old listener and its observer, then builds a new
    // listener whose filter starts at zero.
    DisposableEffect(context, lifecycleOwner, shouldListen, depthMultiplier) {
        if (!shouldListen) {
            tiltState.value = Offset.Zero
            return@DisposableEffect onDispose {}
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Falls back from rotation vector to gravity to accelerometer; when none exists, nothing
        // registers and the state keeps its current value.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        if (sensorManager == null || sensor == null) {
            return@DisposableEffect onDispose {}
        }

        // These buffers are reused on every event, so the listener does not allocate per reading.
        val rotationMatrix = FloatArray(9)
        val orientationValues = FloatArray(3)
        var filteredX = 0f
        var filteredY = 0f
        var isRegistered = false

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                var targetX: Float
                var targetY: Float

                if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    SensorManager.getOrientation(rotationMatrix, orientationValues)
                    val pitch = orientationValues[1]
                    val roll = orientationValues[2]
                    
                    val centerRoll = 0.0f
                    val centerPitch = -0.65f

                    val rollRange = 0.6f
                    val pitchRange = 0.6f

                    targetX = (roll - centerRoll) / rollRange
                    // Example: pitch -0.35 rad gives targetY = (-0.35 + 0.65) / 0.6 = 0.5.
                    targetY = (pitch - centerPitch) / pitchRange
                } else {
                    // гравитация / акселерометр (м/с^2): центр около 0f по X и 6.5f по Y
                    val ax = -event.values[0]
                    val ay = event.values[1]
                    
                    val centerY = 6.5f

                    val xRange = 5.0f
                    val yRange = 5.0f
                    
                    targetX = ax / xRange
                    // Example: ay = 9 gives targetY = (9 - 6.5) / 5 = 0.5; the X reading is
                    // negated before scaling.
                    targetY = (ay - centerY) / yRange
                }

                // Clamping happens before smoothing and scaling, so a depthMultiplier above 1 can
                // push the output past ±1.
                targetX = targetX.coerceIn(-1f, 1f)
                targetY = targetY.coerceIn(-1f, 1f)

                // EMA-фильтр. 0.14f гасит шум.
                val alpha = 0.14f
                // Each event moves the filter 14% of the way to the target; starting at 0 with a
                // target of 1, that gives 0.14, then about 0.26.
                filteredX += alpha * (targetX - filteredX)
                filteredY += alpha * (targetY - filteredY)

                val outX = filteredX * depthMultiplier
                val outY = filteredY * depthMultiplier

                // Порог в 0.002f гарантирует отсутствие лишних рекомпозиций при покое за счет погрешностей float
                val previous = tiltState.value
                if (abs(outX - previous.x) > 0.002f || abs(outY - previous.y) > 0.002f) {
                    tiltState.value = Offset(outX, outY)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        // Guard для предотвращения двойной регистрации и двойного снятия слушателя
        fun register() {
            if (!isRegistered) {
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
                isRegistered = true
            }
        }

        fun unregister() {
            if (isRegistered) {
                sensorManager.unregisterListener(listener)
                isRegistered = false
                // Only tiltState is reset here; filteredX and filteredY keep their values, so the
                // first event after resume continues from the old filter position.
                tiltState.value = Offset.Zero
            }
        }

        // Привязываемся к lifecycle
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> register()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> unregister()
                else -> {}
            }
        }

        val lifecycle = lifecycleOwner.lifecycle
        lifecycle.addObserver(lifecycleObserver)
        // Lifecycle can also deliver ON_RESUME when the observer is added; the isRegistered guard
        // keeps the listener to a single registration.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            register()
        }

        // The observer is removed before unregistering, so a late lifecycle event cannot register
        // the listener again after disposal.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            unregister()
        }
    }

    return tiltState
}
