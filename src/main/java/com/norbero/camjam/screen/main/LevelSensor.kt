package com.norbero.camjam.screen.main

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import kotlin.math.atan2

/**
 * 기기 롤(roll) 센서.
 *
 * 가속도계 [x,y] 를 디스플레이 회전까지 반영해 화면 좌표로 돌리고, 화면이 기울어진 각도
 * (롤) 를 삼각함수로 뽑는다. 상태(롤도)만 [onRoll] 로 넘겨 두므로, 호출부가 그 값을
 * 어떻게 쓰든 자유롭다.
 */
class LevelSensor(
    private val context: Context,
    private val rotation: () -> Int,
    private val onRoll: (Float) -> Unit,
) : SensorEventListener {

    private var manager: SensorManager? = null
    private var roll = 0f

    fun start() {
        // Without a sensor service nothing is registered and manager stays null, so stop() does
        // nothing.
        val sm = context.getSystemService(SensorManager::class.java) ?: return
        manager = sm
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        manager?.unregisterListener(this)
        manager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        // 로우패스(저주파 통과): 급가속 같은 순간 튐을 평균에 묻힌다.
        val target = rollDegrees(event.values[0], event.values[1], rotation())
        // Each reading moves roll a fifth of the way toward the target, so from 0 toward 10 it
        // goes to 2, then 3.6.
        roll += (target - roll) * 0.2f
        onRoll(roll)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        /** 화면이 기울어진 각도(도). 0 = 바르게. 2D 값 아크탄젠트. */
        fun rollDegrees(ax: Float, ay: Float, rotation: Int): Float {
            val (x, y) = when (rotation) {
                Surface.ROTATION_90 -> -ay to ax
                Surface.ROTATION_180 -> -ax to -ay
                Surface.ROTATION_270 -> ay to -ax
                else -> ax to ay // Surface.ROTATION_0
            }
            // atan2(x, y) gives 0 when x is 0 and y is positive, and 45 when x equals y.
            return Math.toDegrees(atan2(x, y).toDouble()).toFloat()
        }
    }
}
