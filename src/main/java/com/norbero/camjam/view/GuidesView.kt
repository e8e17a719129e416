package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.norbero.camjam.extension.dip
import kotlin.math.abs

/**
 * Camera guides over the preview: a rule-of-thirds grid and a level line that tilts with the
 * device's roll and turns green when the device is level.
 */
class GuidesView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var showGrid = false
        set(value) { field = value; invalidate() }

    var showLevel = false
        set(value) { field = value; invalidate() }

    /** The roll from LevelSensor, in degrees; 0 is level. */
    var rollDegrees = 0f
        set(value) { field = value; if (showLevel) invalidate() }

    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x80FFFFFF.toInt()
        strokeWidth = dip(1).toFloat()
    }
    private val level = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dip(2).toFloat() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (showGrid) for (i in 1..2) {
            canvas.drawLine(w * i / 3, 0f, w * i / 3, h, grid)
            canvas.drawLine(0f, h * i / 3, w, h * i / 3, grid)
        }
        if (showLevel) {
            // Within one degree counts as level.
            level.color = if (abs(rollDegrees) < 1f) 0xFF4CAF50.toInt() else Color.WHITE
            val half = w / 4
            canvas.save()
            // The line stays horizontal to the world, so it turns against the roll.
            canvas.rotate(-rollDegrees, w / 2, h / 2)
            canvas.drawLine(w / 2 - half, h / 2, w / 2 + half, h / 2, level)
            canvas.restore()
        }
    }
}
