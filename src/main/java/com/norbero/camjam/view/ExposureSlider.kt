/*
 * Holds an exposure value snapped by Exposure.snap and maps EV to a y position linearly over the
 * view height minus padding, with positive EV at the top. Drag moves and double taps both go
 * through set with notify, and set only repaints and calls onChange when the snapped value
 * actually changes. When maxEv is zero or negative, nothing is drawn and touches are refused.
 */
package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norbero.camjam.R
import com.norbero.camjam.extension.dip
import com.norbero.camjam.screen.main.Exposure
import kotlin.math.floor

/**
 * Vertical EV slider: a track with whole-stop ticks and the value shown at the
 * thumb. Double-tap resets to 0. [onChange] fires continuously during the drag;
 * [onRelease] once the touch ends.
 */
class ExposureSlider(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** EV span at each end; the track is continuous, the values snap to [step]. */
    var maxEv = 2f
        set(value) {
            // The current value is not re-snapped to the new span; that happens only on the next
            // set.
            field = value
            invalidate()
        }

    /** Snap step; third-stop by default. */
    var step = 1f / 3f

    var value: Float = 0f
        /**
         * Outside code must go through set, so every value is snapped.
         */
        private set

    var onChange: ((Float) -> Unit)? = null
    var onRelease: (() -> Unit)? = null

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.camera_icon)
        strokeWidth = context.dip(2).toFloat()
        strokeCap = Paint.Cap.ROUND
    }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.camera_ready)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.camera_icon)
        textSize = 13 * context.resources.displayMetrics.scaledDensity
        isFakeBoldText = true
        setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
    }

    private val pad = context.dip(14).toFloat()
    private val trackX = context.dip(18).toFloat()
    private val thumbR = context.dip(8).toFloat()

    private val doubleTap = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            set(0f, notify = true)
            return true
        }
    })

    fun set(ev: Float, notify: Boolean = false) {
        val snapped = Exposure.snap(ev, step, maxEv)
        // Because equal values return early, a drag within one step fires onChange once rather
        // than on every move.
        if (snapped == value) return
        value = snapped
        invalidate()
        if (notify) onChange?.invoke(value)
    }

    private fun yOf(ev: Float): Float {
        val usable = height - 2 * pad
        // With height 300 and pad 14, usable is 272, so with maxEv 2 the values +2, 0 and -2 land
        // at y 14, 150 and 286.
        return pad + (1 - (ev + maxEv) / (2 * maxEv)) * usable
    }

    private fun evOf(y: Float): Float {
        val usable = height - 2 * pad
        // This is the inverse of yOf; a finger above the track gives more than maxEv, which is
        // then handed to Exposure.snap.
        return (1 - (y - pad) / usable) * (2 * maxEv) - maxEv
    }

    override fun onDraw(canvas: Canvas) {
        if (maxEv <= 0f) return
        canvas.drawLine(trackX, yOf(maxEv), trackX, yOf(-maxEv), track)
        // whole-stop ticks, longer at 0
        var ev = -floor(maxEv)
        // Ticks start at -floor(maxEv), so maxEv 2.5 draws ticks from -2 to 2.
        while (ev <= maxEv + 0.001f) {
            val major = ev == 0f
            val len = thumbR * if (major) 1.4f else 0.7f
            canvas.drawLine(trackX - len, yOf(ev), trackX + len, yOf(ev), track)
            ev += 1f
        }
        val y = yOf(value)
        canvas.drawCircle(trackX, y, thumbR, thumb)
        // Shifting the baseline down by a third of the text size roughly centres the label on the
        // thumb.
        canvas.drawText(Exposure.label(value), trackX + thumbR * 1.8f, y + text.textSize / 3, text)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (maxEv <= 0f) return false
        doubleTap.onTouchEvent(event)
        when (event.actionMasked) {
            // This keeps a scrolling parent from taking over the vertical drag.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_MOVE -> set(evOf(event.y), notify = true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onRelease?.invoke()
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }
}
